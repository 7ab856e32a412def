/*
 * Splits a string into tokens at delimiter characters, as an Enumeration. Ordinary delimiters
 * separate tokens and are dropped, while extra delimiters are also returned as one-character
 * tokens. advance makes one step from position and reports whether it produced a token; nextToken
 * returns the text between the old and new positions. hasMoreTokens runs advance ahead and
 * restores position and atEmptyToken. With returnDelimiters set, empty tokens come before a
 * leading delimiter, between two delimiters and after a trailing one, flagged by atEmptyToken.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class Tokenizer implements Enumeration { 
	
	private String input;
	private int length;
	private String delimiters;
	private String extraDelimiters; 
	
	/**
	 * Index of the next character to examine, or -1 once the end of the input is reached.
	 */
	private int position; 
	/**
	 * True right after advance reported an empty token, which stops the same empty token from
	 * being reported twice in a row.
	 */
	private boolean atEmptyToken;
	/**
	 * Highest delimiter code; characters above it skip the indexOf lookups.
	 */
	private char maxDelimiter; 	
	private boolean returnDelimiters;
	private int startPosition;
	/**
	 * Token count cache where -1 means unknown; hasMoreTokens trusts it when it is 0 or more, and
	 * nextToken decrements it.
	 */
	private int cachedCount;
	
    private Tokenizer (String input, String delimiters, String extraDelimiters)
    {
        this (input, delimiters, null, false);
    } 
    
    private Tokenizer (String input, String delimiters, String extraDelimiters, boolean returnDelimiters)
    {   
    	setDelimiters(delimiters, extraDelimiters);
    	
    	if (input == null)
            throw new NullPointerException();
        
        this.input = input;
        this.length = input.length();
        // If there is at least one character, position to the first token.
        // Otherwise you're as close to done as you'll ever get.
        this.atEmptyToken = false;
        this.position = length > 0 ? 0 : -1;        
        this.startPosition = 0;
        this.cachedCount = -1;
        this.returnDelimiters = returnDelimiters;
    }
    
    public Tokenizer (String input, String delimiters)
    {
        this (input, delimiters, null);
    }  
	
    
    /**
     * Changing delimiters resets the start point to the current position, or to the end once the
     * input is used up, and clears the count cache.
     */
    private void setDelimiters(String delimiters, String extraDelimiters) {
        this.delimiters = delimiters;
        this.extraDelimiters = extraDelimiters;
        this.startPosition = position != -1 ? position : length;        
        this.maxDelimiter = 0;
        for (int i = 0; delimiters != null && i < delimiters.length(); i++)
            if (this.maxDelimiter < delimiters.charAt(i))
                this.maxDelimiter = delimiters.charAt(i);
        
        for (int i = 0; extraDelimiters != null && i < extraDelimiters.length(); i++)
            if (this.maxDelimiter < extraDelimiters.charAt(i))
                this.maxDelimiter = extraDelimiters.charAt(i);

        this.cachedCount = -1;
    }
    
    
    /**
     * For example, with "a,,b" split on "," after "a", the first two advance calls each skip a
     * comma and return false, the third reaches "b" and returns true, and position is put back so
     * nextToken yields "b". It returns false once advance stops moving.
     */
    public final boolean hasMoreTokens ()
    {
        int oldPos = position;
        boolean oldEmpty = atEmptyToken;
        boolean available;
        if (cachedCount == 0)
            return false;
        else if (cachedCount > 0)
            return true;
            
        do {
        	int nowPos = position;
        	boolean nowEmpty = atEmptyToken;
        	available = advance();
            if (position == nowPos && atEmptyToken == nowEmpty)
            {
                position = oldPos;
                atEmptyToken = oldEmpty;
                return false;
            }
            else if (available)
            {
                position = oldPos;
                atEmptyToken = oldEmpty;
                return true;
            }
        } while(true);
    }

    /**
     * The start is taken afresh before each advance, so skipped delimiters just move it forward;
     * the token runs from the last start to the new position. Throws NoSuchElementException when
     * advance stops moving.
     */
    public final String nextToken ()
    {          
        int oldpos;
  	
        boolean available;
        do {
        	oldpos = position;
        	boolean oldEmpty = atEmptyToken;
        	available = advance();            
            if (position == oldpos && atEmptyToken == oldEmpty)
                throw new NoSuchElementException();
            
            else if (available)
            {
                // When advance stopped at an empty token, return the empty string.
                if (atEmptyToken) {
                    --cachedCount;
                    return "";
                }
                // When position is -1 the token runs to the end of the string.
                --cachedCount;
                return input.substring (oldpos, position != -1 ? position : length);
            }
        } while (true);
    } 
    
    /**
     * Skipping an ordinary delimiter moves one character and returns false. Returning false
     * without moving position or atEmptyToken marks the end, which both callers detect by
     * comparing those two values.
     */
    private boolean advance ()
    {
        char ch;
       if (returnDelimiters && !atEmptyToken && (startPosition == position || (position == -1 && length == startPosition)))
       {
    	   // At the start: an empty string or a leading delimiter gives an empty token.
    	   if (length == startPosition) {
    		   atEmptyToken = true;	// At end of an empty string.
    		   GameScreen.logStream.println("Empty token for empty string.");
    		   return true;
    		   }
           else if ((ch = input.charAt (position)) <= maxDelimiter &&
                    ((delimiters != null && delimiters.indexOf(ch) != -1)
                    || (extraDelimiters != null && extraDelimiters.indexOf(ch) != -1))) {
               GameScreen.logStream.println("Empty token at beginning.");
               atEmptyToken = true;	// Came to an initial delimiter.
               return true;
           }
       } 
       
       if(position != -1) {
    	   char ch1;
    	   char ch2;
    	   ch2 = input.charAt (position);
	      // Two delimiters in a row give an empty token between them.
          if (returnDelimiters && !atEmptyToken && position > startPosition) {
        	  ch1 = input.charAt (position - 1);
              if (ch2 <= maxDelimiter && (ch1 <= maxDelimiter
                  && ((delimiters != null && delimiters.indexOf(ch2) != -1)
                      || (extraDelimiters != null && extraDelimiters.indexOf(ch2) != -1))
                  && ((delimiters != null && delimiters.indexOf(ch1) != -1)
                      || (extraDelimiters != null && extraDelimiters.indexOf(ch1) != -1)))){
                  
            	  atEmptyToken = true;	// Found two delimiters with empty between.
            	  GameScreen.logStream.println("Empty token.");
            	  
            	  
            	  return true;
            	 }
          }
      
          // Find the position of the next delimiter after the current one, if any.
          int nextDelimiter;
          // Scans from the next character for the next delimiter, giving -1 when none appears
          // before the end.
          if(position < length - 1) {
        	  int scanPos = position + 1;
              do {
            	  ch1 = input.charAt(scanPos);
            	  if(ch1 <= maxDelimiter && (delimiters != null && delimiters.indexOf(ch1)!=-1) || (extraDelimiters != null && extraDelimiters.indexOf(ch1)!=-1)) {
            		  nextDelimiter = scanPos;
            		  break;
            	  } else {
            		  nextDelimiter = -1;
            	  }
            	  
            	  if(scanPos == length - 1) nextDelimiter = -1;   
            	  
            	  ++scanPos;
              } while(scanPos != length);
          } else {
        	  nextDelimiter = -1;
          }
          
         if(ch2 <= maxDelimiter && (delimiters!= null && delimiters.indexOf(ch2) != -1 || extraDelimiters != null && extraDelimiters.indexOf(ch2) != -1)) {
        	 
        	 // An extra delimiter is returned as a token of its own; an
            // ordinary delimiter is skipped.
            if (extraDelimiters != null && extraDelimiters.indexOf(ch2) != -1) {      
            	atEmptyToken = false;   // Came to an extra delimiter.
            	GameScreen.logStream.println("Delimiter: '" + ch2 + "' at " + position + ".");
            	// Stepping past the last character sets position to -1, the end state.
            	position = (position < length - 1) ? position + 1 : -1;
            	return true;
            }
            else {
            	atEmptyToken = false;   // Came to an ordinary delimiter.
                position = (position < length - 1) ? position + 1 : -1;;
                return false;
            }
         }

         GameScreen.logStream.println("Token: '" + input.substring(position, nextDelimiter == -1 ? length : nextDelimiter) + "' at " + position + ".");
         
         // A text token ends at the next delimiter, or at the end when there is none, which leaves
         // position at -1; for example, "ab,c" at 0 moves position to 2 for the token "ab".
         position = nextDelimiter;
         atEmptyToken = false;
         return true;
       } else {
    	   // At the end: a trailing delimiter gives a final empty token.
         if (returnDelimiters && !atEmptyToken && length > 0 && (ch = input.charAt(length - 1)) <= maxDelimiter
             && ((delimiters != null && delimiters.indexOf(ch) != -1)
                 || (extraDelimiters != null && extraDelimiters.indexOf(ch) != -1))) {
             atEmptyToken = true;  // At end with a trailing delimiter.
             GameScreen.logStream.println("Empty token at end.");
             return true;
             
         }
       }
               
       return false;
    }
   
    public final boolean hasMoreElements()
    {
        return hasMoreTokens();
    }

    /**
     * Same as nextToken, so it also throws NoSuchElementException at the end.
     */
    public final Object nextElement()
    {
        return nextToken();
    }
   
}
