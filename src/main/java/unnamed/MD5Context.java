/*
 * MD5 running state: four chaining words, the processed count and a 64-byte block buffer.
 */
package unnamed;

final class MD5Context
{
  int[] state;
  long count;
  byte[] buffer = new byte[64];

  public MD5Context()
  {
    // Standard MD5 initial chaining values
    this.count = 0L;
    this.state = new int[4];
    this.state[0] = 1732584193;
    this.state[1] = -271733879;
    this.state[2] = -1732584194;
    this.state[3] = 271733878;
  }

  public MD5Context(MD5Context other)
  {
    // this() builds the arrays first; then every buffer byte, every state word and the count are
    // copied from other.
    this();
    for (int i = 0; i < this.buffer.length; i++)
      this.buffer[i] = other.buffer[i];
    for (int i = 0; i < this.state.length; i++)
      this.state[i] = other.state[i];
    this.count = other.count;
  }
}
