/*
 * Parses a token stream read from a Reader into node trees. Statements become Item nodes collected
 * in ContainerNode blocks. Expressions become BaseLayer trees, with one method per precedence
 * level folding operators left to right into BinaryBlock nodes. Most choices look only at the next
 * token's kind through readNextKind; the rest run a scan method that walks ahead over the shared
 * linked token list with scanPos, lastPos and a token budget in scanLimit, consuming nothing.
 * consumeToken advances the current token and counts successes in gen, while choiceGen stamps and
 * saveLookahead entries let a failed consumeToken rebuild the expected token sequences for the
 * ScriptError it throws.
 */
package unnamed;

import java.io.Reader;
import java.util.Enumeration;
import java.util.Vector;

final class TemplateParser implements TemplateParserApi
{
    /**
     * Source of new tokens; each fetch is linked as the next of the token last read, so the list
     * reachable from token keeps growing.
     */
    private TokenManager tokenManager;
    private CharStream inputStream;
    /**
     * Last token consumed. Its next links form the buffer of tokens already read ahead, shared by
     * parsing and scanning, so a token fetched during a scan is reused when parsing reaches it.
     */
    private Token token;
    private Token nextToken;
    /**
     * Kind of the token after token, or -1 when it has not been peeked yet; consumeToken resets it
     * to -1 so the next switch peeks again at the new position.
     */
    private int nextKind;
    /**
     * Cursor of a running scan; scans move it forward and set it back to a saved token when an
     * optional part does not match.
     */
    private Token scanPos;
    /**
     * Furthest token the running scan has reached; only a step from this token onto the next one
     * spends budget from scanLimit.
     */
    private Token lastPos;
    /**
     * Remaining number of new tokens a scan may read; once it is 0 and scanPos sits at lastPos,
     * scans stop and report a match. The parser sets it to 2, 10 or Integer.MAX_VALUE before each
     * scan.
     */
    private int scanLimit;
    /**
     * Count of successful consumeToken calls; choice stamps and cache entries are compared with it
     * to tell whether they belong to the current position.
     */
    private int gen;
    // Token count at which each choice point last fell through to its default branch
    private final int[] choiceGen = new int[51];
    /**
     * Per choice point, bitmask of token kinds 0 to 31 the choice could have accepted; read only
     * by consumeToken when it lists expected kinds.
     */
    private final int[] firstSetLow;
    /**
     * Same as firstSetLow for kinds from 32 upward: bit b marks kind b + 32.
     */
    private final int[] firstSetHigh;
    /**
     * One list of saved scans per scan site, indexed 0 to 8 in the order consumeToken replays
     * them; each entry keeps the start token, the budget and the gen up to which the scan looked.
     */
    private final LookaheadEntry[] lookaheadCache;
    /**
     * True only while consumeToken replays saved scans, which makes scanToken report every
     * expected kind to recordExpansion.
     */
    private boolean lookingAhead;
    /**
     * Successful consumes since the last sweep of stale cache entries.
     */
    private int cacheUsage;
    /**
     * Expected token sequences (int arrays of kinds) for the error being built; emptied at the
     * start of each report.
     */
    private Vector expansions;
    private int[] currentPath;
    /**
     * Kind the failing consumeToken call expected, or -1 outside an error report.
     */
    private int forcedKind;
    /**
     * Kinds along the scan path being recorded, one per depth; its 100 slots cap the depth that
     * can be recorded.
     */
    private int[] pathBuffer;
    /**
     * Number of valid entries at the front of pathBuffer.
     */
    private int pathDepth;

    public TemplateParser(Reader reader)
    {
        // Constant first-set tables, one entry per choice point; entries left at 0 add no kinds to
        // an error report.
        int[] firstLow = new int[51];
        firstLow[0] = 67108865;
        firstLow[3] = 60416;
        firstLow[4] = 60416;
        firstLow[7] = 71304064;
        firstLow[8] = 1048576;
        firstLow[9] = 4096;
        firstLow[10] = 2097152;
        firstLow[11] = 71304064;
        firstLow[12] = 67108864;
        firstLow[13] = 1073741824;
        firstLow[14] = 1073741824;
        firstLow[16] = 67108864;
        firstLow[17] = 1073741824;
        firstLow[19] = 67108864;
        firstLow[20] = 1073741824;
        firstLow[21] = 19456;
        firstLow[22] = 8192;
        firstLow[24] = 16777216;
        firstLow[25] = 8388608;
        firstLow[27] = 33554432;
        firstLow[42] = 71304064;
        firstLow[43] = 71304064;
        firstLow[45] = 67109760;
        firstLow[46] = 67108864;
        firstLow[47] = 1073741824;
        firstLow[49] = 67108864;
        firstLow[50] = 1073741824;
        firstSetLow = firstLow;
        int[] firstHigh = new int[51];
        firstHigh[0] = 16;
        firstHigh[1] = 2;
        firstHigh[2] = 524288;
        firstHigh[3] = 524289;
        firstHigh[4] = 524289;
        firstHigh[5] = 2;
        firstHigh[6] = 2;
        firstHigh[7] = 557056;
        firstHigh[11] = 557056;
        firstHigh[15] = 8;
        firstHigh[18] = 4;
        firstHigh[23] = 1;
        firstHigh[26] = 16;
        firstHigh[28] = 1536;
        firstHigh[29] = 1536;
        firstHigh[30] = 6144;
        firstHigh[31] = 6144;
        firstHigh[32] = 96;
        firstHigh[33] = 96;
        firstHigh[34] = 384;
        firstHigh[35] = 384;
        firstHigh[36] = 4202496;
        firstHigh[37] = 4202496;
        firstHigh[38] = 16384;
        firstHigh[39] = 65536;
        firstHigh[40] = 131072;
        firstHigh[41] = 262144;
        firstHigh[42] = 557056;
        firstHigh[43] = 524288;
        firstHigh[44] = 8;
        firstHigh[48] = 4;
        firstSetHigh = firstHigh;
        // Nine slots, one for each scan site index passed to saveLookahead.
        lookaheadCache = new LookaheadEntry[9];
        lookingAhead = false;
        cacheUsage = 0;
        expansions = new Vector();
        forcedKind = -1;
        pathBuffer = new int[100];

        inputStream = new CharStream(reader, 1, 1);
        tokenManager = new TokenManager(inputStream);
        token = new Token();
        // -1 makes the first switch peek, which reads the first token from the token manager.
        nextKind = -1;
        gen = 0;

        // Starting every stamp at -1 keeps choice points not yet reached out of the first error
        // report; left at 0 they would all equal gen, which also starts at 0.
        for (int i = 0; i < 51; i++)
        {
            choiceGen[i] = -1;
        }

        // Each slot gets a head entry so saveLookahead and the replay loop can walk the list
        // without a null check.
        for (int i = 0; i < lookaheadCache.length; i++)
        {
            lookaheadCache[i] = new LookaheadEntry();
        }
    }

    /**
     * Consumes kind 28, then statements while the next kind is one that can start a statement,
     * then requires kind 29; 28 directly followed by 29 gives an empty block. Any other kind ends
     * the loop and must be 29, or consumeToken throws.
     */
    private ContainerNode parseBlock() throws ScriptError {
        ContainerNode block = new ContainerNode(0);
        consumeToken(28);
        while (true) {
            switch (nextKind == -1 ? readNextKind() : nextKind) {
                case 10:
                case 11:
                case 13:
                case 14:
                case 15:
                case 32:
                case 51:
                    block.addChild(parseStatement());
                    continue;
                default:
                    // Stamping choice 3 with the current gen lets an error at the closing 29 also
                    // list the kinds in choice 3's first set.
                    choiceGen[3] = gen;
                    consumeToken(29);
                    return block;
            }
        }
    }

    /**
     * Same statement loop as parseBlock without the surrounding 28 and 29. It stops at the first
     * kind that cannot start a statement and leaves that token unconsumed, returning an empty
     * block if the very first kind is such a one. It declares no exception, yet a ScriptError from
     * parseStatement still reaches the caller through sneakyThrow.
     */
    public final ContainerNode parseStatements() {
        ContainerNode block = new ContainerNode(0);
        while (true) {
            switch (nextKind == -1 ? readNextKind() : nextKind) {
                case 10:
                case 11:
                case 13:
                case 14:
                case 15:
                case 32:
                case 51:
                    block.addChild(parseStatement());
                    continue;
                default:
                    choiceGen[4] = gen;
                    return block;
            }
        }
    }

    /**
     * Parses zero or more expressions separated by kind 33. A next kind that cannot start an
     * expression gives an empty list without consuming anything; the caller consumes the closing
     * 27.
     */
    private Arguments parseArguments() throws ScriptError {
        Arguments arguments = new Arguments(0);
        switch (nextKind == -1 ? readNextKind() : nextKind) {
            case 7:
            case 8:
            case 9:
            case 22:
            case 26:
            case 47:
            case 51:
                while (true) {
                    // A 33 must be followed by another expression, so a trailing separator fails
                    // inside parseExpression.
                    arguments.add(parseExpression());
                    switch (nextKind == -1 ? readNextKind() : nextKind) {
                        case 33:
                            consumeToken(33);
                            continue;
                        default:
                            choiceGen[6] = gen;
                            return arguments;
                    }
                }
            default:
                choiceGen[7] = gen;
                break;
        }
        return arguments;
    }

    /**
     * Picks the statement form by next kind for 10, 11, 14 and 54; every other kind goes through
     * syntactic scans in a fixed order. The whole body sits in a try so any ScriptError leaves
     * through sneakyThrow, letting the method declare no exceptions.
     */
    private Item parseStatement() {
        try {
            // Shared holders for optional parts; the path loops clear index and args after each
            // part so one part's index or arguments never carry over to the next.
            BaseLayer returnValue = null;
            BaseLayer index = null;
            ElseClause defaultClause = null;
            Token attribute = null;
            Arguments args = null;
            switch (nextKind == -1 ? readNextKind() : nextKind) {
                // Form: kind 10, 26, condition, 27, block; the node takes the line of the kind 10
                // token.
                case 10: {
                    Token start = consumeToken(10);
                    consumeToken(26);
                    BaseLayer condition = parseExpression();
                    consumeToken(27);
                    ContainerNode body = parseBlock();
                    IndexedItem node = new IndexedItem(start.line);
                    node.condition = condition;
                    node.body = body;
                    return node;
                }
                // Form: kind 11, 26, condition, 27, block, then an optional second block after
                // kind 12; without 12, elseBody is left unset.
                case 11: {
                    Token start = consumeToken(11);
                    MenuItem node = new MenuItem(start.line);
                    consumeToken(26);
                    node.condition = parseExpression();
                    consumeToken(27);
                    node.thenBody = parseBlock();
                    switch (nextKind == -1 ? readNextKind() : nextKind) {
                        case 12:
                            consumeToken(12);
                            node.elseBody = parseBlock();
                            break;
                        default:
                            choiceGen[9] = gen;
                            break;
                    }
                    return node;
                }
                // Form: kind 14, 26, subject, 27, 28, any number of kind 20 clauses each with a
                // value expression and a block, an optional kind 21 block, and a closing 29.
                case 14: {
                    Token start = consumeToken(14);
                    consumeToken(26);
                    BaseLayer subject = parseExpression();
                    consumeToken(27);
                    consumeToken(28);
                    ElseIfList cases = new ElseIfList(0);
                    caseLoop:
                    while (true) {
                        switch (nextKind == -1 ? readNextKind() : nextKind) {
                            case 20: {
                                Token caseToken = consumeToken(20);
                                BaseLayer value = parseExpression();
                                ContainerNode body = parseBlock();
                                // Each clause keeps the line of its own 20 token, not the line of
                                // the statement.
                                cases.children.addElement(new ElseIfClause(caseToken.line, value, body));
                                continue;
                            }
                            default:
                                choiceGen[8] = gen;
                                break caseLoop;
                        }
                    }
                    switch (nextKind == -1 ? readNextKind() : nextKind) {
                        case 21: {
                            Token defaultToken = consumeToken(21);
                            ContainerNode body = parseBlock();
                            // defaultClause stays null when no kind 21 part follows, and the node
                            // stores that null.
                            defaultClause = new ElseClause(defaultToken.line, body);
                            break;
                        }
                        default:
                            choiceGen[10] = gen;
                            break;
                    }
                    consumeToken(29);
                    IfChainStatement node = new IfChainStatement(start.line);
                    node.subject = subject;
                    node.clauses = cases;
                    node.elseBranch = defaultClause;
                    return node;
                }
                // Kind 54 followed by 32 yields a SizedValue that carries only its line.
                case 54: {
                    Token start = consumeToken(54);
                    consumeToken(32);
                    return new SizedValue(start.line);
                }
                // The four kind 15 forms share their first token, so each candidate is checked by
                // a scan reading at most 10 tokens past the current one before anything is
                // consumed. A scan that uses up its budget counts as a match, so when the budget
                // runs out the first form checked wins.
                default: {
                    choiceGen[21] = gen;
                    scanLimit = 10;
                    lastPos = scanPos = token;
                    // Scans return true on mismatch, hence the negation; saveLookahead then
                    // records the scan for error reporting whether or not it matched.
                    boolean forEachValue = !scanForEachValue();
                    // Index 1 ties this entry to scanForEachValue in the replay switch of
                    // consumeToken; each later scan site uses its own index the same way.
                    saveLookahead(1, 10);
                    if (forEachValue) {
                        // Form: 15, 16, name, 17, collection expression, block; the single name
                        // becomes the loop variable and source stays unset.
                        Token start = consumeToken(15);
                        consumeToken(16);
                        Token variable = consumeToken(51);
                        consumeToken(17);
                        BaseLayer collection = parseExpression();
                        ContainerNode body = parseBlock();
                        ForEachNode node = new ForEachNode(start.line);
                        node.variable = new TypedName(variable.line, variable.image, null, null);
                        node.iterable = collection;
                        node.body = body;
                        return node;
                    }
                    scanLimit = 10;
                    lastPos = scanPos = token;
                    boolean forEachKeyValue = !scanForEachKeyValue();
                    saveLookahead(2, 10);
                    // Form: 15, 16, two names, 17, expression, block; the first name is stored as
                    // source and the second as variable.
                    if (forEachKeyValue) {
                        Token start = consumeToken(15);
                        consumeToken(16);
                        Token key = consumeToken(51);
                        Token value = consumeToken(51);
                        consumeToken(17);
                        BaseLayer collection = parseExpression();
                        ContainerNode body = parseBlock();
                        ForEachNode node = new ForEachNode(start.line);
                        node.source = new TypedName(key.line, key.image, null, null);
                        node.variable = new TypedName(value.line, value.image, null, null);
                        node.iterable = collection;
                        node.body = body;
                        return node;
                    }
                    scanLimit = 10;
                    lastPos = scanPos = token;
                    boolean forStep = !scanForStep();
                    saveLookahead(3, 10);
                    // Form: 15, name, 36, start expression, 18, end expression, 19, step
                    // expression, block.
                    if (forStep) {
                        Token start = consumeToken(15);
                        Token variable = consumeToken(51);
                        consumeToken(36);
                        BaseLayer from = parseExpression();
                        consumeToken(18);
                        BaseLayer to = parseExpression();
                        consumeToken(19);
                        BaseLayer step = parseExpression();
                        ContainerNode body = parseBlock();
                        ForNode node = new ForNode(start.line);
                        node.variable = new TypedName(variable.line, variable.image, null, null);
                        node.start = from;
                        node.end = to;
                        node.step = step;
                        node.body = body;
                        return node;
                    }
                    scanLimit = 10;
                    lastPos = scanPos = token;
                    boolean forLoop = !scanFor();
                    saveLookahead(4, 10);
                    // Same as the form above without the 19 step part, so node.step stays unset.
                    if (forLoop) {
                        Token start = consumeToken(15);
                        Token variable = consumeToken(51);
                        consumeToken(36);
                        BaseLayer from = parseExpression();
                        consumeToken(18);
                        BaseLayer to = parseExpression();
                        ContainerNode body = parseBlock();
                        ForNode node = new ForNode(start.line);
                        node.variable = new TypedName(variable.line, variable.image, null, null);
                        node.start = from;
                        node.end = to;
                        node.body = body;
                        return node;
                    }
                    // None of the kind 15 scans matched; kind 13 introduces an optional value
                    // expression ended by 32.
                    switch (nextKind == -1 ? readNextKind() : nextKind) {
                        case 13: {
                            Token start = consumeToken(13);
                            // The value is parsed only when the next kind can start an expression,
                            // so 13 directly followed by 32 leaves value null.
                            switch (nextKind == -1 ? readNextKind() : nextKind) {
                                case 7:
                                case 8:
                                case 9:
                                case 22:
                                case 26:
                                case 47:
                                case 51:
                                    returnValue = parseExpression();
                                    break;
                                default:
                                    choiceGen[11] = gen;
                                    break;
                            }
                            consumeToken(32);
                            WidgetGridCell node = new WidgetGridCell(start.line);
                            node.value = returnValue;
                            return node;
                        }
                        default: {
                            choiceGen[22] = gen;
                            // The remaining forms both begin with a name, so an unbounded scan
                            // decides between assignment and path statement; it may read up to the
                            // end of the statement, however long.
                            scanLimit = Integer.MAX_VALUE;
                            lastPos = scanPos = token;
                            boolean assignment = !scanAssignment();
                            saveLookahead(5, Integer.MAX_VALUE);
                            if (assignment) {
                                // Leading parts are name, optional arguments, optional index and
                                // kind 34. Each pass re-scans from the current token with
                                // scanLeadingPart, and a mismatch leaves the final target name.
                                // Example: name 34 name 36 expr 32 takes one leading part, then
                                // the final name.
                                PathNode path = new PathNode(0);
                                while (true) {
                                    scanLimit = Integer.MAX_VALUE;
                                    lastPos = scanPos = token;
                                    boolean leadingPart = !scanLeadingPart();
                                    saveLookahead(0, Integer.MAX_VALUE);
                                    if (!leadingPart) {
                                        break;
                                    }
                                    Token name = consumeToken(51);
                                    switch (nextKind == -1 ? readNextKind() : nextKind) {
                                        case 26:
                                            consumeToken(26);
                                            args = parseArguments();
                                            consumeToken(27);
                                            break;
                                        default:
                                            choiceGen[12] = gen;
                                            break;
                                    }
                                    switch (nextKind == -1 ? readNextKind() : nextKind) {
                                        case 30:
                                            consumeToken(30);
                                            index = parseExpression();
                                            consumeToken(31);
                                            break;
                                        default:
                                            choiceGen[13] = gen;
                                            break;
                                    }
                                    path.add(new TypedName(name.line, name.image, index, args));
                                    index = null;
                                    args = null;
                                    consumeToken(34);
                                }
                                // The final target may have an index but never arguments, so its
                                // TypedName gets null args.
                                Token name = consumeToken(51);
                                switch (nextKind == -1 ? readNextKind() : nextKind) {
                                    case 30:
                                        consumeToken(30);
                                        index = parseExpression();
                                        consumeToken(31);
                                        break;
                                    default:
                                        choiceGen[14] = gen;
                                        break;
                                }
                                path.add(new TypedName(name.line, name.image, index, null));
                                // An optional 35 and name give the attribute copied onto the
                                // statement node.
                                switch (nextKind == -1 ? readNextKind() : nextKind) {
                                    case 35:
                                        consumeToken(35);
                                        attribute = consumeToken(51);
                                        break;
                                    default:
                                        choiceGen[15] = gen;
                                        break;
                                }
                                consumeToken(36);
                                BaseLayer value = parseExpression();
                                consumeToken(32);
                                // The node takes the line of the final name, not of the first
                                // leading part.
                                MacroStatement node = new MacroStatement(name.line);
                                node.target = path;
                                if (attribute != null) {
                                    node.attribute = attribute.image;
                                }
                                node.value = value;
                                return node;
                            }
                            scanLimit = Integer.MAX_VALUE;
                            lastPos = scanPos = token;
                            boolean pathStatement = !scanPathStatement();
                            saveLookahead(6, Integer.MAX_VALUE);
                            if (pathStatement) {
                                // Path statement: name with optional arguments and index, then any
                                // number of 34 parts with the same options, ended by 32.
                                PathNode path = new PathNode(0);
                                Token name = consumeToken(51);
                                switch (nextKind == -1 ? readNextKind() : nextKind) {
                                    case 26:
                                        consumeToken(26);
                                        args = parseArguments();
                                        consumeToken(27);
                                        break;
                                    default:
                                        choiceGen[16] = gen;
                                        break;
                                }
                                switch (nextKind == -1 ? readNextKind() : nextKind) {
                                    case 30:
                                        consumeToken(30);
                                        index = parseExpression();
                                        consumeToken(31);
                                        break;
                                    default:
                                        choiceGen[17] = gen;
                                        break;
                                }
                                path.add(new TypedName(name.line, name.image, index, args));
                                args = null;
                                BaseLayer partIndex = null;
                                while (true) {
                                    switch (nextKind == -1 ? readNextKind() : nextKind) {
                                        case 34: {
                                            consumeToken(34);
                                            Token partName = consumeToken(51);
                                            switch (nextKind == -1 ? readNextKind() : nextKind) {
                                                case 26:
                                                    consumeToken(26);
                                                    args = parseArguments();
                                                    consumeToken(27);
                                                    break;
                                                default:
                                                    choiceGen[19] = gen;
                                                    break;
                                            }
                                            switch (nextKind == -1 ? readNextKind() : nextKind) {
                                                case 30:
                                                    consumeToken(30);
                                                    partIndex = parseExpression();
                                                    consumeToken(31);
                                                    break;
                                                default:
                                                    choiceGen[20] = gen;
                                                    break;
                                            }
                                            path.add(new TypedName(partName.line, partName.image, partIndex, args));
                                            partIndex = null;
                                            args = null;
                                            continue;
                                        }
                                        default: {
                                            choiceGen[18] = gen;
                                            // The node takes its line from the closing 32 token.
                                            Token end = consumeToken(32);
                                            TypedComponent node = new TypedComponent(end.line);
                                            node.path = path;
                                            return node;
                                        }
                                    }
                                }
                            }
                            // Neither scan matched: a lone 32 is an empty statement; anything else
                            // is an error.
                            switch (nextKind == -1 ? readNextKind() : nextKind) {
                                case 32: {
                                    Token end = consumeToken(32);
                                    return new FixedItem(end.line);
                                }
                                default:
                                    choiceGen[23] = gen;
                                    // Passing -1 makes consumeToken build the detailed error from
                                    // the stamped choice points, since forcedKind adds nothing for
                                    // -1; the bare ScriptError after it is thrown only if that
                                    // call returns.
                                    consumeToken(-1);
                                    throw new ScriptError();
                            }
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns normally; writing throw here only satisfies the compiler,
            // and the caught exception propagates unchanged, checked or not.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Lowest precedence level: operands come from parseAndExpression joined by kind 24 and are
     * folded left to right, so a 24 b 24 c becomes BinaryBlock(BinaryBlock(a, b), c) with
     * operation code 9. Each level below repeats this loop with the next level supplying operands.
     */
    private BaseLayer parseExpression() throws ScriptError {
        BaseLayer left = parseAndExpression();
        while (true) {
            switch (nextKind == -1 ? readNextKind() : nextKind) {
                case 24: {
                    Token op = consumeToken(24);
                    BaseLayer right = parseAndExpression();
                    left = new BinaryBlock(op.line, 9, left, right);
                    continue;
                }
                default:
                    choiceGen[24] = gen;
                    return left;
            }
        }
    }

    /**
     * Operands from parseEqualsExpression joined by kind 23, operation code 10.
     */
    private BaseLayer parseAndExpression() throws ScriptError {
        BaseLayer left = parseEqualsExpression();
        while (true) {
            switch (nextKind == -1 ? readNextKind() : nextKind) {
                case 23: {
                    Token op = consumeToken(23);
                    BaseLayer right = parseEqualsExpression();
                    left = new BinaryBlock(op.line, 10, left, right);
                    continue;
                }
                default:
                    choiceGen[25] = gen;
                    return left;
            }
        }
    }

    /**
     * Kind 36 is also consumed by assignments and counted loops, but those forms consume it before
     * calling parseExpression, so here it is read only between two operands; operation code 11.
     */
    private BaseLayer parseEqualsExpression() throws ScriptError {
        BaseLayer left = parseNotEqualsExpression();
        while (true) {
            switch (nextKind == -1 ? readNextKind() : nextKind) {
                case 36: {
                    Token op = consumeToken(36);
                    BaseLayer right = parseNotEqualsExpression();
                    left = new BinaryBlock(op.line, 11, left, right);
                    continue;
                }
                default:
                    choiceGen[26] = gen;
                    return left;
            }
        }
    }

    /**
     * Operands from parseLessExpression joined by kind 25, operation code 37.
     */
    private BaseLayer parseNotEqualsExpression() throws ScriptError {
        BaseLayer left = parseLessExpression();
        while (true) {
            switch (nextKind == -1 ? readNextKind() : nextKind) {
                case 25: {
                    Token op = consumeToken(25);
                    BaseLayer right = parseLessExpression();
                    left = new BinaryBlock(op.line, 37, left, right);
                    continue;
                }
                default:
                    choiceGen[27] = gen;
                    return left;
            }
        }
    }

    /**
     * Two loops in sequence: first kinds 43 or 44 with operation code 39, then kinds 41 or 42 with
     * operation code 12. Once the first loop ends, a later 43 or 44 is not taken at this level, so
     * a 41 b 43 c leaves the 43 for the callers.
     */
    private BaseLayer parseLessExpression() throws ScriptError {
        BaseLayer left = parseGreaterExpression();
        firstLoop:
        while (true) {
            switch (nextKind == -1 ? readNextKind() : nextKind) {
                case 43:
                case 44: {
                    Token op;
                    // Either kind builds the same node; the inner switch only picks which kind to
                    // consume.
                    switch (nextKind == -1 ? readNextKind() : nextKind) {
                        case 43:
                            op = consumeToken(43);
                            break;
                        case 44:
                            op = consumeToken(44);
                            break;
                        default:
                            choiceGen[31] = gen;
                            consumeToken(-1);
                            throw new ScriptError();
                    }
                    BaseLayer right = parseGreaterExpression();
                    left = new BinaryBlock(op.line, 39, left, right);
                    continue;
                }
                default:
                    choiceGen[30] = gen;
                    break firstLoop;
            }
        }
        while (true) {
            switch (nextKind == -1 ? readNextKind() : nextKind) {
                case 41:
                case 42: {
                    Token op;
                    switch (nextKind == -1 ? readNextKind() : nextKind) {
                        case 41:
                            op = consumeToken(41);
                            break;
                        case 42:
                            op = consumeToken(42);
                            break;
                        default:
                            choiceGen[29] = gen;
                            consumeToken(-1);
                            throw new ScriptError();
                    }
                    BaseLayer right = parseGreaterExpression();
                    left = new BinaryBlock(op.line, 12, left, right);
                    continue;
                }
                default:
                    choiceGen[28] = gen;
                    return left;
            }
        }
    }

    /**
     * Same two-loop shape as parseLessExpression: kinds 39 or 40 with operation code 40, then
     * kinds 37 or 38 with operation code 13, operands from parseConcatExpression.
     */
    private BaseLayer parseGreaterExpression() throws ScriptError {
        BaseLayer left = parseConcatExpression();
        firstLoop:
        while (true) {
            switch (nextKind == -1 ? readNextKind() : nextKind) {
                case 39:
                case 40: {
                    Token op;
                    switch (nextKind == -1 ? readNextKind() : nextKind) {
                        case 39:
                            op = consumeToken(39);
                            break;
                        case 40:
                            op = consumeToken(40);
                            break;
                        default:
                            choiceGen[35] = gen;
                            consumeToken(-1);
                            throw new ScriptError();
                    }
                    BaseLayer right = parseConcatExpression();
                    left = new BinaryBlock(op.line, 40, left, right);
                    continue;
                }
                default:
                    choiceGen[34] = gen;
                    break firstLoop;
            }
        }
        while (true) {
            switch (nextKind == -1 ? readNextKind() : nextKind) {
                case 37:
                case 38: {
                    Token op;
                    switch (nextKind == -1 ? readNextKind() : nextKind) {
                        case 37:
                            op = consumeToken(37);
                            break;
                        case 38:
                            op = consumeToken(38);
                            break;
                        default:
                            choiceGen[33] = gen;
                            consumeToken(-1);
                            throw new ScriptError();
                    }
                    BaseLayer right = parseConcatExpression();
                    left = new BinaryBlock(op.line, 13, left, right);
                    continue;
                }
                default:
                    choiceGen[32] = gen;
                    return left;
            }
        }
    }

    /**
     * Kinds 45 and 54 both join operands here and build the same node with operation code 14.
     */
    private BaseLayer parseConcatExpression() throws ScriptError {
        BaseLayer left = parseAddExpression();
        while (true) {
            switch (nextKind == -1 ? readNextKind() : nextKind) {
                case 45:
                case 54: {
                    Token op;
                    switch (nextKind == -1 ? readNextKind() : nextKind) {
                        case 45:
                            op = consumeToken(45);
                            break;
                        case 54:
                            op = consumeToken(54);
                            break;
                        default:
                            choiceGen[37] = gen;
                            consumeToken(-1);
                            throw new ScriptError();
                    }
                    BaseLayer right = parseAddExpression();
                    left = new BinaryBlock(op.line, 14, left, right);
                    continue;
                }
                default:
                    choiceGen[36] = gen;
                    return left;
            }
        }
    }

    /**
     * Operands from parseSubtractExpression joined by kind 46, operation code 15.
     */
    private BaseLayer parseAddExpression() throws ScriptError {
        BaseLayer left = parseSubtractExpression();
        while (true) {
            switch (nextKind == -1 ? readNextKind() : nextKind) {
                case 46: {
                    Token op = consumeToken(46);
                    BaseLayer right = parseSubtractExpression();
                    left = new BinaryBlock(op.line, 15, left, right);
                    continue;
                }
                default:
                    choiceGen[38] = gen;
                    return left;
            }
        }
    }

    /**
     * Kind 47 both joins operands here and starts a negated operand in parseUnaryOperator, so each
     * pass runs a two-token scan (cache index 7) instead of a one-kind switch. The loop goes on
     * only if 47 is followed by a token that can start a multiply-level operand: a 47 b continues,
     * while a 47 32 returns a.
     */
    private BaseLayer parseSubtractExpression() throws ScriptError {
        BaseLayer left = parseMultiplyExpression();
        while (true) {
            scanLimit = 2;
            lastPos = scanPos = token;
            boolean more = !scanSubtractTail();
            saveLookahead(7, 2);
            if (!more) {
                return left;
            }
            Token op = consumeToken(47);
            BaseLayer right = parseMultiplyExpression();
            left = new BinaryBlock(op.line, 16, left, right);
        }
    }

    /**
     * Operands from parseDivideExpression joined by kind 48, operation code 17.
     */
    private BaseLayer parseMultiplyExpression() throws ScriptError {
        BaseLayer left = parseDivideExpression();
        while (true) {
            switch (nextKind == -1 ? readNextKind() : nextKind) {
                case 48: {
                    Token op = consumeToken(48);
                    BaseLayer right = parseDivideExpression();
                    left = new BinaryBlock(op.line, 17, left, right);
                    continue;
                }
                default:
                    choiceGen[39] = gen;
                    return left;
            }
        }
    }

    /**
     * Operands from parseRemainderExpression joined by kind 49, operation code 18.
     */
    private BaseLayer parseDivideExpression() throws ScriptError {
        BaseLayer left = parseRemainderExpression();
        while (true) {
            switch (nextKind == -1 ? readNextKind() : nextKind) {
                case 49: {
                    Token op = consumeToken(49);
                    BaseLayer right = parseRemainderExpression();
                    left = new BinaryBlock(op.line, 18, left, right);
                    continue;
                }
                default:
                    choiceGen[40] = gen;
                    return left;
            }
        }
    }

    /**
     * Operands from parseUnaryOperator joined by kind 50, operation code 19.
     */
    private BaseLayer parseRemainderExpression() throws ScriptError {
        BaseLayer left = parseUnaryOperator();
        while (true) {
            switch (nextKind == -1 ? readNextKind() : nextKind) {
                case 50: {
                    Token op = consumeToken(50);
                    BaseLayer right = parseUnaryOperator();
                    left = new BinaryBlock(op.line, 19, left, right);
                    continue;
                }
                default:
                    choiceGen[41] = gen;
                    return left;
            }
        }
    }

    /**
     * An operand is a primary, or kind 47 applied to another operand, so repeated 47 tokens nest:
     * 47 47 x gives two BinaryBlocks with operation code 20 and a null right side. A next kind
     * that starts neither stamps choice 42 and fails.
     */
    private BaseLayer parseUnaryOperator() throws ScriptError {
        switch (nextKind == -1 ? readNextKind() : nextKind) {
            case 7:
            case 8:
            case 9:
            case 22:
            case 26:
            case 51:
                return parsePrimary();
            case 47: {
                Token op = consumeToken(47);
                BaseLayer operand = parseUnaryOperator();
                return new BinaryBlock(op.line, 20, operand, null);
            }
            default:
                choiceGen[42] = gen;
                consumeToken(-1);
                throw new ScriptError();
        }
    }

    /**
     * Kinds 7, 8, 9, 26 and 51 go through an unbounded scanPath (cache index 8); that scan needs a
     * leading 51, so the other four kinds fall to the literal and grouping cases. Kind 22 applies
     * to a nested primary and yields operation code 21 with a null right side.
     */
    private BaseLayer parsePrimary() throws ScriptError {
        switch (nextKind == -1 ? readNextKind() : nextKind) {
            case 7:
            case 8:
            case 9:
            case 26:
            case 51: {
                Token attribute = null;
                scanLimit = Integer.MAX_VALUE;
                lastPos = scanPos = token;
                boolean isPath = !scanPath();
                saveLookahead(8, Integer.MAX_VALUE);
                BaseLayer result;
                if (isPath) {
                    Arguments args = null;
                    BaseLayer index = null;
                    // Path: first name with optional arguments and index, any number of 34 parts
                    // with the same options, then an optional 35 name stored as the path
                    // attribute.
                    PathNode path = new PathNode(0);
                    Token name = consumeToken(51);
                    switch (nextKind == -1 ? readNextKind() : nextKind) {
                        case 26:
                            consumeToken(26);
                            args = parseArguments();
                            consumeToken(27);
                            break;
                        default:
                            choiceGen[46] = gen;
                            break;
                    }
                    switch (nextKind == -1 ? readNextKind() : nextKind) {
                        case 30:
                            consumeToken(30);
                            index = parseExpression();
                            consumeToken(31);
                            break;
                        default:
                            choiceGen[47] = gen;
                            break;
                    }
                    path.add(new TypedName(name.line, name.image, index, args));
                    // Separate holders for the part loop, cleared after each part so options never
                    // leak between parts.
                    Arguments partArgs = null;
                    BaseLayer partIndex = null;
                    partLoop:
                    while (true) {
                        switch (nextKind == -1 ? readNextKind() : nextKind) {
                            case 34: {
                                consumeToken(34);
                                Token partName = consumeToken(51);
                                switch (nextKind == -1 ? readNextKind() : nextKind) {
                                    case 26:
                                        consumeToken(26);
                                        partArgs = parseArguments();
                                        consumeToken(27);
                                        break;
                                    default:
                                        choiceGen[49] = gen;
                                        break;
                                }
                                switch (nextKind == -1 ? readNextKind() : nextKind) {
                                    case 30:
                                        consumeToken(30);
                                        partIndex = parseExpression();
                                        consumeToken(31);
                                        break;
                                    default:
                                        choiceGen[50] = gen;
                                        break;
                                }
                                path.add(new TypedName(partName.line, partName.image, partIndex, partArgs));
                                partArgs = null;
                                partIndex = null;
                                continue;
                            }
                            default:
                                choiceGen[48] = gen;
                                break partLoop;
                        }
                    }
                    switch (nextKind == -1 ? readNextKind() : nextKind) {
                        case 35:
                            consumeToken(35);
                            attribute = consumeToken(51);
                            break;
                        default:
                            choiceGen[44] = gen;
                            break;
                    }
                    if (attribute != null) {
                        path.attribute = attribute.image;
                    }
                    result = path;
                } else {
                    switch (nextKind == -1 ? readNextKind() : nextKind) {
                        case 7: {
                            Token literal = consumeToken(7);
                            // Kind 7 keeps its token image as is.
                            result = new TaggedItem(literal.line, 24, literal.image);
                            break;
                        }
                        case 8: {
                            Token literal = consumeToken(8);
                            // Kinds 8 and 9 drop the first and last character of the image before
                            // unescaping, so a five-character image yields its middle three; the
                            // image needs at least two characters for substring to succeed. The
                            // two kinds differ only in the tag passed to TaggedItem.
                            result = new TaggedItem(literal.line, 26, Interpreter.unescape(literal.image.substring(1, literal.image.length() - 1)));
                            break;
                        }
                        case 9: {
                            Token literal = consumeToken(9);
                            result = new TaggedItem(literal.line, 32, Interpreter.unescape(literal.image.substring(1, literal.image.length() - 1)));
                            break;
                        }
                        // A grouped expression returns the inner tree itself without a wrapper
                        // node, so grouping changes only how operators bind.
                        case 26: {
                            consumeToken(26);
                            BaseLayer inner = parseExpression();
                            consumeToken(27);
                            result = inner;
                            break;
                        }
                        default:
                            choiceGen[45] = gen;
                            consumeToken(-1);
                            throw new ScriptError();
                    }
                }
                return result;
            }
            case 22: {
                Token op = consumeToken(22);
                BaseLayer operand = parsePrimary();
                return new BinaryBlock(op.line, 21, operand, null);
            }
            default:
                choiceGen[43] = gen;
                consumeToken(-1);
                throw new ScriptError();
        }
    }

    // Lookahead scans return true when the input does not match.

    private boolean scanArguments() {
        // Scans an expression, then any number of 33 and expression pairs. It returns false in
        // every case, matching parseArguments where the list may be empty; when the first
        // expression does not match, scanPos returns to where it started so nothing counts as
        // read.
        Token start = scanPos;
        boolean failed;
        if (scanExpression()) {
            failed = true;
        } else {
            while (scanLimit != 0 || scanPos != lastPos) {
                Token next = scanPos;
                // A separator not followed by an expression rolls back to before the 33 and ends
                // the list.
                if (scanToken(33) || ((scanLimit != 0 || scanPos != lastPos) && scanExpression())) {
                    scanPos = next;
                    break;
                }
            }
            failed = false;
        }
        if (failed) {
            scanPos = start;
        }
        return false;
    }

    /**
     * Pattern shared by the operator scans: after the first operand, each pass tries operator and
     * operand; a failure rolls scanPos back to before the operator and ends the scan as a match,
     * so it stops just after the last full operand, like the parse loop.
     */
    private boolean scanAndExpression() {
        if (scanEqualsExpression()) {
            return true;
        }
        while (scanLimit != 0 || scanPos != lastPos) {
            Token next = scanPos;
            if (scanToken(23) || ((scanLimit != 0 || scanPos != lastPos) && scanEqualsExpression())) {
                scanPos = next;
                return false;
            }
        }
        return false;
    }

    /**
     * Mirrors the path branch of parsePrimary: a leading 51, optional arguments, optional index,
     * any number of 34 parts and an optional 35 name. Each optional piece that fails restores
     * scanPos to the token before it, and any point where the budget is spent ends the scan as a
     * match.
     */
    private boolean scanPath() {
        if (scanToken(51)) {
            return true;
        }
        // The labeled block lets a budget stop inside the parts jump straight to the final budget
        // check.
        parts:
        if (scanLimit != 0 || scanPos != lastPos) {
            Token optional = scanPos;
            // Optional group: a failure at the opening token, inside, or at the closing token
            // rolls back as if the group were absent.
            if (scanToken(26) || ((scanLimit != 0 || scanPos != lastPos)
                    && (scanArguments() || ((scanLimit != 0 || scanPos != lastPos) && scanToken(27))))) {
                scanPos = optional;
            } else if (scanLimit == 0 && scanPos == lastPos) {
                break parts;
            }
            optional = scanPos;
            if (scanToken(30) || ((scanLimit != 0 || scanPos != lastPos)
                    && (scanExpression() || ((scanLimit != 0 || scanPos != lastPos) && scanToken(31))))) {
                scanPos = optional;
            } else if (scanLimit == 0 && scanPos == lastPos) {
                break parts;
            }
            do {
                Token partStart = scanPos;
                boolean partFailed;
                part: {
                    partFailed = scanToken(34) || ((scanLimit != 0 || scanPos != lastPos) && scanToken(51));
                    if (partFailed || (scanLimit == 0 && scanPos == lastPos)) {
                        break part;
                    }
                    Token partOptional = scanPos;
                    if (scanToken(26) || ((scanLimit != 0 || scanPos != lastPos)
                            && (scanArguments() || ((scanLimit != 0 || scanPos != lastPos) && scanToken(27))))) {
                        scanPos = partOptional;
                    } else if (scanLimit == 0 && scanPos == lastPos) {
                        break part;
                    }
                    partOptional = scanPos;
                    if (scanToken(30) || ((scanLimit != 0 || scanPos != lastPos)
                            && (scanExpression() || ((scanLimit != 0 || scanPos != lastPos) && scanToken(31))))) {
                        scanPos = partOptional;
                    }
                }
                // A part that fails at its 34 or its name restores scanPos and ends the
                // repetition; a failed optional group inside a part does not.
                if (partFailed) {
                    scanPos = partStart;
                    break;
                }
            } while (scanLimit != 0 || scanPos != lastPos);
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        Token aliasStart = scanPos;
        if (scanToken(35) || ((scanLimit != 0 || scanPos != lastPos) && scanToken(51))) {
            scanPos = aliasStart;
        }
        return false;
    }

    /**
     * Tries alternatives in order, each from the same start token: 22 followed by a primary, a
     * path, kind 8, kind 9, kind 7, and finally 26, expression, 27. True comes back only if the
     * last alternative also fails.
     */
    private boolean scanPrimary() {
        Token start = scanPos;
        if (scanToken(22) || ((scanLimit != 0 || scanPos != lastPos) && scanPrimary())) {
            scanPos = start;
            if (scanPath()) {
                scanPos = start;
                if (scanToken(8)) {
                    scanPos = start;
                    if (scanToken(9)) {
                        scanPos = start;
                        if (scanToken(7)) {
                            scanPos = start;
                            return scanToken(26) || ((scanLimit != 0 || scanPos != lastPos)
                                    && (scanExpression() || ((scanLimit != 0 || scanPos != lastPos) && scanToken(27))));
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Expression scans descend the same precedence levels as the parse methods, each returning
     * true only when its first operand does not match.
     */
    private boolean scanExpression() {
        if (scanAndExpression()) {
            return true;
        }
        while (scanLimit != 0 || scanPos != lastPos) {
            Token next = scanPos;
            if (scanToken(24) || ((scanLimit != 0 || scanPos != lastPos) && scanAndExpression())) {
                scanPos = next;
                break;
            }
        }
        return false;
    }

    /**
     * Zero or more 47 tokens before a primary, as in parseUnaryOperator.
     */
    private boolean scanUnaryOperator() {
        Token start = scanPos;
        if (scanToken(47) || ((scanLimit != 0 || scanPos != lastPos) && scanUnaryOperator())) {
            scanPos = start;
            return scanPrimary();
        }
        return false;
    }

    /**
     * Requires 28, then scans statements until one fails to match, then requires 29. Statement
     * alternatives are each tried from the same start; for kinds 11, 10 and 14 only the head up to
     * 27 is scanned.
     */
    private boolean scanBlock() {
        if (scanToken(28)) {
            return true;
        }
        while (scanLimit != 0 || scanPos != lastPos) {
            Token start = scanPos;
            boolean statementFailed = false;
            statement: {
                // Each break out of this block means the alternative matched, and the loop moves
                // on to the next statement from where that alternative stopped.
                if (!(scanToken(11) || ((scanLimit != 0 || scanPos != lastPos) && (scanToken(26)
                        || ((scanLimit != 0 || scanPos != lastPos) && (scanExpression()
                        || ((scanLimit != 0 || scanPos != lastPos) && scanToken(27)))))))) {
                    break statement;
                }
                scanPos = start;
                if (!(scanToken(10) || ((scanLimit != 0 || scanPos != lastPos) && (scanToken(26)
                        || ((scanLimit != 0 || scanPos != lastPos) && (scanExpression()
                        || ((scanLimit != 0 || scanPos != lastPos) && scanToken(27)))))))) {
                    break statement;
                }
                scanPos = start;
                if (!(scanToken(14) || ((scanLimit != 0 || scanPos != lastPos) && (scanToken(26)
                        || ((scanLimit != 0 || scanPos != lastPos) && (scanExpression()
                        || ((scanLimit != 0 || scanPos != lastPos) && scanToken(27)))))))) {
                    break statement;
                }
                scanPos = start;
                if (!scanForEachValue()) {
                    break statement;
                }
                scanPos = start;
                if (!scanForEachKeyValue()) {
                    break statement;
                }
                scanPos = start;
                if (!scanForStep()) {
                    break statement;
                }
                scanPos = start;
                if (!scanFor()) {
                    break statement;
                }
                scanPos = start;
                // Return form: 13, optional expression, 32; an expression mismatch rolls back so
                // 13 directly followed by 32 still matches.
                boolean returnFailed;
                if (scanToken(13)) {
                    returnFailed = true;
                } else if (scanLimit == 0 && scanPos == lastPos) {
                    returnFailed = false;
                } else {
                    Token value = scanPos;
                    if (scanExpression()) {
                        scanPos = value;
                        returnFailed = scanToken(32);
                    } else {
                        returnFailed = (scanLimit != 0 || scanPos != lastPos) && scanToken(32);
                    }
                }
                if (!returnFailed) {
                    break statement;
                }
                scanPos = start;
                if (!scanAssignment()) {
                    break statement;
                }
                scanPos = start;
                if (!scanPathStatement()) {
                    break statement;
                }
                scanPos = start;
                statementFailed = scanToken(32);
            }
            // No alternative matched: step back to the statement's start and require the closing
            // 29, whose result becomes the block's.
            if (statementFailed) {
                scanPos = start;
                return scanToken(29);
            }
        }
        return false;
    }

    private boolean scanRemainderExpression() {
        if (scanUnaryOperator()) {
            return true;
        }
        while (scanLimit != 0 || scanPos != lastPos) {
            Token next = scanPos;
            if (scanToken(50) || ((scanLimit != 0 || scanPos != lastPos) && scanUnaryOperator())) {
                scanPos = next;
                return false;
            }
        }
        return false;
    }

    /**
     * Same shape as the path in scanPath without the 35 name, and it must end with 32 once no
     * further 34 part matches.
     */
    private boolean scanPathStatement() {
        if (scanToken(51)) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        Token optional = scanPos;
        if (scanToken(26) || ((scanLimit != 0 || scanPos != lastPos)
                && (scanArguments() || ((scanLimit != 0 || scanPos != lastPos) && scanToken(27))))) {
            scanPos = optional;
        } else if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        optional = scanPos;
        if (scanToken(30) || ((scanLimit != 0 || scanPos != lastPos)
                && (scanExpression() || ((scanLimit != 0 || scanPos != lastPos) && scanToken(31))))) {
            scanPos = optional;
        } else if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        do {
            Token partStart = scanPos;
            boolean partFailed;
            part: {
                partFailed = scanToken(34) || ((scanLimit != 0 || scanPos != lastPos) && scanToken(51));
                if (partFailed || (scanLimit == 0 && scanPos == lastPos)) {
                    break part;
                }
                Token partOptional = scanPos;
                if (scanToken(26) || ((scanLimit != 0 || scanPos != lastPos)
                        && (scanArguments() || ((scanLimit != 0 || scanPos != lastPos) && scanToken(27))))) {
                    scanPos = partOptional;
                } else if (scanLimit == 0 && scanPos == lastPos) {
                    break part;
                }
                partOptional = scanPos;
                if (scanToken(30) || ((scanLimit != 0 || scanPos != lastPos)
                        && (scanExpression() || ((scanLimit != 0 || scanPos != lastPos) && scanToken(31))))) {
                    scanPos = partOptional;
                }
            }
            if (partFailed) {
                scanPos = partStart;
                return scanToken(32);
            }
        } while (scanLimit != 0 || scanPos != lastPos);
        return false;
    }

    /**
     * One leading part of an assignment target: name, optional arguments, optional index, then a
     * required 34. parseStatement runs it before each part, so the last name, with no 34 after it,
     * fails the scan and ends the loop.
     */
    private boolean scanLeadingPart() {
        if (scanToken(51)) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        Token optional = scanPos;
        if (scanToken(26) || ((scanLimit != 0 || scanPos != lastPos)
                && (scanArguments() || ((scanLimit != 0 || scanPos != lastPos) && scanToken(27))))) {
            scanPos = optional;
        } else if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        optional = scanPos;
        if (scanToken(30) || ((scanLimit != 0 || scanPos != lastPos)
                && (scanExpression() || ((scanLimit != 0 || scanPos != lastPos) && scanToken(31))))) {
            scanPos = optional;
        } else if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        return scanToken(34);
    }

    private boolean scanDivideExpression() {
        if (scanRemainderExpression()) {
            return true;
        }
        while (scanLimit != 0 || scanPos != lastPos) {
            Token next = scanPos;
            if (scanToken(49) || ((scanLimit != 0 || scanPos != lastPos) && scanRemainderExpression())) {
                scanPos = next;
                return false;
            }
        }
        return false;
    }

    /**
     * Skips leading parts one at a time while scanLeadingPart matches, then scans the tail: name,
     * optional index, optional 35 name, 36, expression, 32. The do-while repeats only after a
     * matched leading part, with scanPos left after its 34.
     */
    private boolean scanAssignment() {
        do {
            Token start = scanPos;
            if (scanLeadingPart()) {
                // A failed leading part sends the scan back to that part's start to read the tail
                // instead.
                scanPos = start;
                if (scanToken(51)) {
                    return true;
                }
                if (scanLimit == 0 && scanPos == lastPos) {
                    return false;
                }
                Token optional = scanPos;
                if (scanToken(30) || ((scanLimit != 0 || scanPos != lastPos)
                        && (scanExpression() || ((scanLimit != 0 || scanPos != lastPos) && scanToken(31))))) {
                    scanPos = optional;
                } else if (scanLimit == 0 && scanPos == lastPos) {
                    return false;
                }
                optional = scanPos;
                if (scanToken(35) || ((scanLimit != 0 || scanPos != lastPos) && scanToken(51))) {
                    scanPos = optional;
                } else if (scanLimit == 0 && scanPos == lastPos) {
                    return false;
                }
                if (scanToken(36)) {
                    return true;
                }
                if (scanLimit == 0 && scanPos == lastPos) {
                    return false;
                }
                if (scanExpression()) {
                    return true;
                }
                if (scanLimit == 0 && scanPos == lastPos) {
                    return false;
                }
                return scanToken(32);
            }
        } while (scanLimit != 0 || scanPos != lastPos);
        return false;
    }

    private boolean scanMultiplyExpression() {
        if (scanDivideExpression()) {
            return true;
        }
        while (scanLimit != 0 || scanPos != lastPos) {
            Token next = scanPos;
            if (scanToken(48) || ((scanLimit != 0 || scanPos != lastPos) && scanDivideExpression())) {
                scanPos = next;
                return false;
            }
        }
        return false;
    }

    /**
     * Kind 47 followed by a multiply-level operand; with the budget of 2 set by
     * parseSubtractExpression, only the operand's first token is read.
     */
    private boolean scanSubtractTail() {
        return scanToken(47) || ((scanLimit != 0 || scanPos != lastPos) && scanMultiplyExpression());
    }

    /**
     * Checks 15, name, 36, expression, 18, expression, block in order, and each budget check after
     * a matched step ends the scan as a match. With the budget of 10 set in parseStatement, a long
     * start expression can use it up before 18 is reached.
     */
    private boolean scanFor() {
        if (scanToken(15)) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        if (scanToken(51)) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        if (scanToken(36)) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        if (scanExpression()) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        if (scanToken(18)) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        if (scanExpression()) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        return scanBlock();
    }

    /**
     * A multiply-level operand followed by any number of subtract tails, rolling back the first
     * tail that fails.
     */
    private boolean scanSubtractExpression() {
        if (scanMultiplyExpression()) {
            return true;
        }
        while (scanLimit != 0 || scanPos != lastPos) {
            Token next = scanPos;
            if (scanSubtractTail()) {
                scanPos = next;
                return false;
            }
        }
        return false;
    }

    /**
     * Same as scanFor with 19 and a step expression inserted before the block.
     */
    private boolean scanForStep() {
        if (scanToken(15)) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        if (scanToken(51)) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        if (scanToken(36)) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        if (scanExpression()) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        if (scanToken(18)) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        if (scanExpression()) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        if (scanToken(19)) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        if (scanExpression()) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        return scanBlock();
    }

    /**
     * Subtract-level operands joined by kind 46.
     */
    private boolean scanAddExpression() {
        if (scanSubtractExpression()) {
            return true;
        }
        while (scanLimit != 0 || scanPos != lastPos) {
            Token next = scanPos;
            if (scanToken(46) || ((scanLimit != 0 || scanPos != lastPos) && scanSubtractExpression())) {
                scanPos = next;
                return false;
            }
        }
        return false;
    }

    /**
     * 15, 16, two names, 17, expression, block; differs from scanForEachValue only by the second
     * name.
     */
    private boolean scanForEachKeyValue() {
        if (scanToken(15)) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        if (scanToken(16)) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        if (scanToken(51)) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        if (scanToken(51)) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        if (scanToken(17)) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        if (scanExpression()) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        return scanBlock();
    }

    /**
     * Each pass tries 45 and, if that does not match, rolls back and tries 54 before the next
     * operand; a pass that fails on both kinds or on the operand rolls back and ends the scan as a
     * match.
     */
    private boolean scanConcatExpression() {
        if (scanAddExpression()) {
            return true;
        }
        while (scanLimit != 0 || scanPos != lastPos) {
            Token next = scanPos;
            boolean failed;
            if (scanToken(45)) {
                scanPos = next;
                failed = scanToken(54) || ((scanLimit != 0 || scanPos != lastPos) && scanAddExpression());
            } else {
                failed = (scanLimit != 0 || scanPos != lastPos) && scanAddExpression();
            }
            if (failed) {
                scanPos = next;
                return false;
            }
        }
        return false;
    }

    /**
     * 15, 16, one name, 17, expression, block.
     */
    private boolean scanForEachValue() {
        if (scanToken(15)) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        if (scanToken(16)) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        if (scanToken(51)) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        if (scanToken(17)) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        if (scanExpression()) {
            return true;
        }
        if (scanLimit == 0 && scanPos == lastPos) {
            return false;
        }
        return scanBlock();
    }

    /**
     * Two loops as in parseGreaterExpression: the first repeats 39 or 40 pairs and breaks on a
     * failure, the second repeats 37 or 38 pairs and returns on one.
     */
    private boolean scanGreaterExpression() {
        if (scanConcatExpression()) {
            return true;
        }
        while (scanLimit != 0 || scanPos != lastPos) {
            Token next = scanPos;
            boolean failed;
            if (scanToken(39)) {
                scanPos = next;
                failed = scanToken(40) || ((scanLimit != 0 || scanPos != lastPos) && scanConcatExpression());
            } else {
                failed = (scanLimit != 0 || scanPos != lastPos) && scanConcatExpression();
            }
            if (failed) {
                scanPos = next;
                break;
            }
        }
        while (scanLimit != 0 || scanPos != lastPos) {
            Token next = scanPos;
            boolean failed;
            if (scanToken(37)) {
                scanPos = next;
                failed = scanToken(38) || ((scanLimit != 0 || scanPos != lastPos) && scanConcatExpression());
            } else {
                failed = (scanLimit != 0 || scanPos != lastPos) && scanConcatExpression();
            }
            if (failed) {
                scanPos = next;
                return false;
            }
        }
        return false;
    }

    /**
     * Two loops as in parseLessExpression: 43 or 44 pairs first, then 41 or 42 pairs.
     */
    private boolean scanLessExpression() {
        if (scanGreaterExpression()) {
            return true;
        }
        while (scanLimit != 0 || scanPos != lastPos) {
            Token next = scanPos;
            boolean failed;
            if (scanToken(43)) {
                scanPos = next;
                failed = scanToken(44) || ((scanLimit != 0 || scanPos != lastPos) && scanGreaterExpression());
            } else {
                failed = (scanLimit != 0 || scanPos != lastPos) && scanGreaterExpression();
            }
            if (failed) {
                scanPos = next;
                break;
            }
        }
        while (scanLimit != 0 || scanPos != lastPos) {
            Token next = scanPos;
            boolean failed;
            if (scanToken(41)) {
                scanPos = next;
                failed = scanToken(42) || ((scanLimit != 0 || scanPos != lastPos) && scanGreaterExpression());
            } else {
                failed = (scanLimit != 0 || scanPos != lastPos) && scanGreaterExpression();
            }
            if (failed) {
                scanPos = next;
                return false;
            }
        }
        return false;
    }

    /**
     * Less-level operands joined by kind 25.
     */
    private boolean scanNotEqualsExpression() {
        if (scanLessExpression()) {
            return true;
        }
        while (scanLimit != 0 || scanPos != lastPos) {
            Token next = scanPos;
            if (scanToken(25) || ((scanLimit != 0 || scanPos != lastPos) && scanLessExpression())) {
                scanPos = next;
                return false;
            }
        }
        return false;
    }

    /**
     * Not-equals-level operands joined by kind 36.
     */
    private boolean scanEqualsExpression() {
        if (scanNotEqualsExpression()) {
            return true;
        }
        while (scanLimit != 0 || scanPos != lastPos) {
            Token next = scanPos;
            if (scanToken(36) || ((scanLimit != 0 || scanPos != lastPos) && scanNotEqualsExpression())) {
                scanPos = next;
                return false;
            }
        }
        return false;
    }

    /**
     * Moves token forward, fetching from the token manager at the end of the list, and returns the
     * new token if its kind equals kind. On a mismatch it puts token back and throws a
     * ScriptError, so a token of the wrong kind is never consumed.
     */
    private Token consumeToken(int kind) throws ScriptError {
        Token previous = token;
        if (token.next != null) {
            token = token.next;
        } else {
            token = token.next = tokenManager.getNextToken();
        }
        // The cached peek described the old position, so it is dropped.
        nextKind = -1;
        if (token.kind == kind) {
            // gen grows only on success, so stamps and cache entries made at this position stay
            // comparable until the next success.
            gen++;
            // Every 101st success since the last sweep clears first on entries whose scanned range
            // ends before gen; replay skips such entries, and clearing lets them stop referencing
            // old tokens.
            if (++cacheUsage > 100) {
                cacheUsage = 0;
                for (int index = 0; index < lookaheadCache.length; index++) {
                    for (LookaheadEntry entry = lookaheadCache[index]; entry != null; entry = entry.next) {
                        if (entry.gen < gen) {
                            entry.first = null;
                        }
                    }
                }
            }
            return token;
        }
        // ScriptError gets the last consumed token, whose next is the one that did not match.
        token = previous;
        forcedKind = kind;

        expansions.removeAllElements();
        // One flag per token kind 0 to 54 that could have appeared next.
        boolean[] tokenSet = new boolean[55];
        for (int index = 0; index < 55; index++) {
            tokenSet[index] = false;
        }
        if (forcedKind >= 0) {
            tokenSet[forcedKind] = true;
            forcedKind = -1;
        }
        // A choice point counts only if it fell to its default at this very position, that is,
        // with a stamp equal to gen. Example: bit 3 set in its low mask flags kind 3; bit 3 set in
        // its high mask flags kind 35.
        for (int index = 0; index < 51; index++) {
            if (choiceGen[index] == gen) {
                for (int bit = 0; bit < 32; bit++) {
                    if ((firstSetLow[index] & 1 << bit) != 0) {
                        tokenSet[bit] = true;
                    }
                    if ((firstSetHigh[index] & 1 << bit) != 0) {
                        tokenSet[bit + 32] = true;
                    }
                }
            }
        }
        // Each flagged kind becomes a one-element sequence.
        for (int index = 0; index < 55; index++) {
            if (tokenSet[index]) {
                currentPath = new int[1];
                currentPath[0] = index;
                expansions.addElement(currentPath);
            }
        }
        // Starting pathDepth at 0 means recordExpansion can only start a path at depth 1.
        pathDepth = 0;

        // Replay the cached lookaheads to collect the expected token sequences
        lookingAhead = true;
        // Only entries whose gen is above the current gen are replayed, because their scans looked
        // past the point where parsing failed. Each replay restarts from the saved token and
        // budget, and may read more tokens into the list.
        for (int index = 0; index < 9; index++) {
            LookaheadEntry entry = lookaheadCache[index];
            do {
                if (entry.gen > gen) {
                    scanLimit = entry.limit;
                    lastPos = scanPos = entry.first;
                    switch (index) {
                        case 0:
                            scanLeadingPart();
                            break;
                        case 1:
                            scanForEachValue();
                            break;
                        case 2:
                            scanForEachKeyValue();
                            break;
                        case 3:
                            scanForStep();
                            break;
                        case 4:
                            scanFor();
                            break;
                        case 5:
                            scanAssignment();
                            break;
                        case 6:
                            scanPathStatement();
                            break;
                        case 7:
                            scanSubtractTail();
                            break;
                        case 8:
                            scanPath();
                            break;
                        default:
                            break;
                    }
                }
            } while ((entry = entry.next) != null);
        }
        lookingAhead = false;
        // Depth 0 flushes the path still being built into expansions.
        recordExpansion(0, 0);
        int[][] sequences = new int[expansions.size()][];
        for (int index = 0; index < expansions.size(); index++) {
            sequences[index] = (int[]) expansions.elementAt(index);
        }
        throw new ScriptError(token, sequences, tokenImage);
    }

    /**
     * Advances scanPos one token and returns true when that token's kind differs from
     * expectedKind. Only a step from lastPos onto a token not reached before costs budget:
     * scanLimit drops by one and lastPos moves along, fetching from the token manager if needed;
     * stepping over tokens already reached in this scan is free.
     */
    private boolean scanToken(int expectedKind) {
        if (scanPos == lastPos) {
            scanLimit--;
            if (scanPos.next == null) {
                Token current = scanPos;
                Token fetched = tokenManager.getNextToken();
                current.next = fetched;
                scanPos = fetched;
                lastPos = fetched;
            } else {
                lastPos = scanPos = scanPos.next;
            }
        } else {
            scanPos = scanPos.next;
        }
        // During replay, depth counts links from token to scanPos, so depth 1 is the token right
        // after the current one; a scanPos not reachable from token is not recorded.
        if (lookingAhead) {
            int depth = 0;
            Token current;
            for (current = token; current != null && current != scanPos; current = current.next) {
                depth++;
            }
            if (current != null) {
                recordExpansion(expectedKind, depth);
            }
        }
        return scanPos.kind != expectedKind;
    }

    /**
     * Peeks at the kind of the token after token without consuming it, fetching and linking that
     * token if it has not been read, and caches the kind in nextKind.
     */
    private int readNextKind() {
        if ((nextToken = token.next) == null) {
            return nextKind = (token.next = tokenManager.getNextToken()).kind;
        }
        return nextKind = nextToken.kind;
    }

    /**
     * Builds expected sequences from the (kind, depth) pairs sent during replay. A depth one
     * deeper than the current path extends it; any other depth first stores a copy of the path in
     * expansions unless an equal sequence is already there, then cuts the path back to that depth
     * with kind last. Example: (5,1), (7,2), (9,2) stores [5, 7] and leaves [5, 9] being built.
     */
    private void recordExpansion(int kind, int depth) {
        // pathBuffer has 100 slots, so deeper positions are ignored.
        if (depth >= 100) {
            return;
        }
        if (depth == pathDepth + 1) {
            pathBuffer[pathDepth++] = kind;
            return;
        }
        // With an empty path, only depth 1 can start one; other depths are dropped.
        if (pathDepth != 0) {
            currentPath = new int[pathDepth];
            for (int i = 0; i < pathDepth; i++) {
                currentPath[i] = pathBuffer[i];
            }
            // Arrays are compared element by element, since Vector lookups on int arrays would
            // compare identity.
            boolean exists = false;
            Enumeration e = expansions.elements();
            while (e.hasMoreElements()) {
                int[] oldEntry = (int[]) e.nextElement();
                if (oldEntry.length == currentPath.length) {
                    exists = true;
                    for (int i = 0; i < currentPath.length; i++) {
                        if (oldEntry[i] != currentPath[i]) {
                            exists = false;
                            break;
                        }
                    }
                    if (exists) {
                        break;
                    }
                }
            }
            if (!exists) {
                expansions.addElement(currentPath);
            }
            // Depth 0, the final flush, leaves pathDepth unchanged.
            if (depth != 0) {
                pathDepth = depth;
                pathBuffer[depth - 1] = kind;
            }
        }
    }

    /**
     * Records the scan just run for site index: first is the token the scan started after, limit
     * its budget, and gen the value gen will reach once parsing passes the last token the scan
     * read. The first entry whose gen is not above the current gen is reused; if every entry is
     * still ahead, a new one is appended.
     */
    private void saveLookahead(int index, int limit) {
        LookaheadEntry entry;
        for (entry = lookaheadCache[index]; entry.gen > gen; entry = entry.next) {
            if (entry.next == null) {
                entry = entry.next = new LookaheadEntry();
                break;
            }
        }
        // limit - scanLimit is the number of tokens the scan read: gen 12, limit 10 and a
        // remaining scanLimit of 6 give 16. With Integer.MAX_VALUE the sum gen + limit wraps, but
        // int arithmetic is modular, so subtracting scanLimit still gives gen plus the tokens read
        // while that fits in an int.
        entry.gen = gen + limit - scanLimit;
        entry.first = token;
        entry.limit = limit;
    }

    /**
     * The cast to T is unchecked and erased at runtime, so any Throwable, checked ones included,
     * is thrown without being declared; the RuntimeException return type only lets callers write
     * throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
