/*
 * Computes a 20-byte SHA-1 digest of a whole byte array in one call. getValue resets the state,
 * builds the padded tail blocks, and runs the compression function over every full 64-byte block
 * of the input. It then runs it over the tail block and any extra block, and writes the five state
 * words out big-endian. The five dynamic words are state shared across process calls, and each
 * block adds its result into them. padMessage must run after initialize and before the tail is
 * processed. Instances hold per-call state, so one instance must not hash two inputs at once.
 */
package main;

public class SHA1DigestCalculator {
    /**
     * The five running SHA-1 state words (a to e). Each process call adds its block's result into
     * them.
     */
    private int dynamicInteger1, dynamicInteger2, dynamicInteger3, dynamicInteger4, dynamicInteger5;
    private int fixedInteger1, fixedInteger2, fixedInteger3, fixedInteger4;
    private byte[] lastBlock,extraBlock;

    private boolean dataConsumed = false;

    /**
     * Sets the standard SHA-1 initial state and round constants and drops any tail blocks from a
     * previous input, so one instance can hash several inputs in turn.
     */
    public void initialize() {
        //The output of these will change depending on the
        //string being hashed
        dynamicInteger1 = 0x67452301;
        dynamicInteger2 = 0xEFCDAB89;
        dynamicInteger3 = 0x98BADCFE;
        dynamicInteger4 = 0x10325476;
        dynamicInteger5 = 0xC3D2E1F0;

        //These are constants which are used
        //when running the compression function
        //that hashes the individual blocks
        fixedInteger1 = 0x5A827999;
        fixedInteger2 = 0x6ED9EBA1;
        fixedInteger3 = 0x8F1BBCDC;
        fixedInteger4 = 0xCA62C1D6;

        lastBlock = null;
        extraBlock = null;

        return;
    }

    /**
     * For example, 70 input bytes give one full block (bytes 0–63), because the loop runs while i
     * ≤ 70 only for i = 64. The last 6 bytes go to lastBlock with padding.
     */
    public byte[] getValue(byte[] inputData) {
        initialize();
        padMessage(inputData);

        // i is the end of the next full block and j is its start. The loop stops before any
        // partial block, and padMessage has already copied that partial block into lastBlock.
        for(int i = 64, j = 0; i <= inputData.length; i+=64) {
            // Each block is a fresh copy because process overwrites its argument with expanded
            // message words.
            byte[] blockOf64 = new byte[64];
            for(int k = 0; k < blockOf64.length; k++)
                blockOf64[k] = inputData[j + k];
            process(blockOf64);
            j = i;
        }

        //And at last, process the last block:
        process(lastBlock);

        //If there is an extraBlock, process it:
        if (extraBlock != null) process(extraBlock);
        byte[] digestBytes = new byte[20];

        getDigestBytes(digestBytes);
        return digestBytes;
    }

    /**
     * Copies everything from startIndex to the end of source into the front of target. Callers
     * pass the start of the final partial block, so at most 63 bytes are copied.
     */
    private void populateBlock(int startIndex, byte[] source, byte[] target) {
        int j = source.length - startIndex;
        for(int i = 0; i < j; i++) 
            target[i] = source[startIndex + i];
        return;
    }

    /**
     * Builds the tail according to input length mod 64. Up to 55 leftover bytes leave room for the
     * 0x80 marker and the 8-byte length in one block. For 56–63 bytes, only the marker fits, so
     * the length goes into an all-zero extra block. For example, with 60 bytes, lastBlock holds
     * the data plus 0x80 at index 60, and extraBlock holds only the length 480 at bytes 56–63.
     */
    public void padMessage(byte[] inputMessage) {
            int reducedLength = inputMessage.length % 64;
            // Now a few special cases:
            if(reducedLength <= 55) {
                    lastBlock = new byte[64];
                    //Fill with the rest of the input message:
                    populateBlock(inputMessage.length - reducedLength, inputMessage, lastBlock);
                    //Append flag:
                    lastBlock[reducedLength] = (byte) 0x80;
                    //Fill with zeros, except for bytes 56-63 (will
                    //be filled with length later):
                    for(int i = reducedLength + 1; i < 56; i++)
                            lastBlock[i] = 0x00;
                    //Copy length to last 8 bytes:
                    setLengthOfInputData(inputMessage.length, lastBlock);
            } else if (reducedLength > 55 && reducedLength < 64) {
                    // The input reduced by a multiple of 64 bytes leaves more
                    // than 55 bytes, which means that the flag and the length
                    // don't fit in one block, so the length goes into
                    // an extra block.
                    lastBlock = new byte[64];
                    extraBlock = new byte[64];
                    //Fill with the rest of the input message:
                    populateBlock(inputMessage.length - reducedLength, inputMessage, lastBlock);
                    //Append flag:
                    lastBlock[reducedLength] = (byte) 0x80;
                    //Fill with zeros, except for bytes 56-63 (will
                    //be filled with length later):
                    for(int i = reducedLength + 1; i < 56; i++)
                            lastBlock[i] = 0x00;
                    extraBlock = new byte[64];
                    //Copy length to last 8 bytes:
                    setLengthOfInputData(inputMessage.length, extraBlock);
            } else if (reducedLength == 0) {
                    lastBlock = new byte[64];
                    //Append flag:
                    lastBlock[reducedLength] = (byte) 0x80;
                    //Fill with zeros, except for bytes 56-63 (will
                    //be filled with length later):
                    for(int i = reducedLength + 1; i < 56; i++)
                            lastBlock[i] = 0x00;
                    //Copy length to last 8 bytes:
                    setLengthOfInputData(inputMessage.length, lastBlock);
            }
            return;
    }

    /**
     * Writes the bit length big-endian into bytes 56–63. The bytes are first collected low-first
     * in temp1, then copied in reverse. For example, 70 bytes is 560 bits (0x230), so message[62]
     * = 0x02 and message[63] = 0x30.
     */
    private void setLengthOfInputData(int length, byte[] message) {
            //Find the length of the input message in bits:
            long inputMessBitLength = length * 8;
            long currentByte;
            byte[] temp1 = new byte[8];

            currentByte = inputMessBitLength & 0x00000000000000FF;
            temp1[0] = (byte) currentByte;
            currentByte = inputMessBitLength & 0x000000000000FF00;
            currentByte = currentByte >> 8;
            temp1[1] = (byte) currentByte;
            currentByte = inputMessBitLength & 0x0000000000FF0000;
            currentByte = currentByte >> 16;
            temp1[2] = (byte) currentByte;
            currentByte = inputMessBitLength & 0x00000000FF000000;
            currentByte = currentByte >> 24;                                
            temp1[3] = (byte) currentByte;
            currentByte = inputMessBitLength & 0x000000FF00000000L;
            currentByte = currentByte >> 32;
            temp1[4] = (byte) currentByte;
            currentByte = inputMessBitLength & 0x0000FF0000000000L;
            currentByte = currentByte >> 40;
            temp1[5] = (byte) currentByte;
            currentByte = inputMessBitLength & 0x00FF000000000000L;
            currentByte = currentByte >> 48;
            temp1[6] = (byte) currentByte;
            currentByte = inputMessBitLength & 0xFF00000000000000L;
            currentByte = currentByte >> 56;
            temp1[7] = (byte) currentByte;

            //Copy to last block:
            int j = 56;
            for(int i = temp1.length - 1; i >= 0; i--) {
                    message[j] = temp1[i];
                    j++;
            }

            return;
    }
    /**
     * Serialises the five state words big-endian, word 1 first, to give the 20-byte digest.
     */
    private void getDigestBytes(byte[] digest) {
            //Dynamic 1 (leftmost byte in leftmost word)
            populateArray(0, dynamicInteger1, digest);
            //Dynamic 2
            populateArray(4, dynamicInteger2, digest);
            //Dynamic 3
            populateArray(8, dynamicInteger3, digest);
            //Dynamic 4
            populateArray(12, dynamicInteger4, digest);
            //Dynamic 5 (rightmost byte in rightmost word)
            populateArray(16, dynamicInteger5, digest);

            return;
    }
    private void populateArray(int index, int value, byte[] output) {
            output[index] = (byte) (value >>> 24);
            output[index + 1] = (byte) (value >>> 16);
            output[index + 2] = (byte) (value >>> 8);
            output[index + 3] = (byte) value; 
            return;
    }

    /**
     * index counts 32-bit words, not bytes: word 3 is read from bytes 12–15, most significant byte
     * first.
     */
    private int readFromByteArray(int index, byte[] msg) {
            int newIndex = index * 4;
            byte[] byteBuffer = new byte[4];
            for(int i = 0; i < 4; i++) {
                    byteBuffer[i] = msg[newIndex];
                    newIndex++;
            }
            return getIntValue(byteBuffer); 
    }

    /**
     * Masking with 0xFF stops negative bytes from sign-extending into the upper bits before the
     * shift.
     */
    private int getIntValue(byte[] byteValue) {
            int bitMask = 0x000000FF;
            return ((byteValue[0] & bitMask) << 24) | ((byteValue[1] & bitMask) << 16) 
                            | ((byteValue[2] & bitMask) << 8) | (byteValue[3] & bitMask);
    }

    /**
     * Inverse of readFromByteArray: the bytes are built low-first, then written in reverse, so the
     * word is stored big-endian at byte offset index*4.
     */
    private void writeToByteArray(int index, int value, byte[] msg) {
            int newIndex = index * 4;
            int bitMask = 0x000000FF;
            byte[] intBytes = new byte[4];
            intBytes[0] = (byte) (value & bitMask);
            intBytes[1] = (byte) ((value >> 8) & bitMask);
            intBytes[2] = (byte) ((value >> 16) & bitMask);
            intBytes[3] = (byte) ((value >> 24) & bitMask);                 

            for(int i = intBytes.length - 1; i >= 0; i--) {
                    msg[newIndex] = intBytes[i];
                    newIndex++;
            }
            return;
    }

    /**
     * SHA-1 choose function: each bit comes from val2 where val1 is 1 and from val3 where val1 is
     * 0. Used for rounds 0–19.
     */
    private int function1(int val1, int val2, int val3) {
            int val1Part = val1 & val2;
            return(val1Part | (~val1 & val3));
    }

    /**
     * SHA-1 parity function, used for both rounds 20–39 and 60–79.
     */
    private int function2(int val1, int val2, int val3) {
            return(val1 ^ val2 ^ val3);
    }

    /**
     * SHA-1 majority function: each result bit is the value held by at least two of the three
     * inputs. Used for rounds 40–59.
     */
    private int function3(int val1, int val2, int val3) {
            return ((val1 & val2) | (val1 & val3) | (val2 & val3));
    }

    /**
     * Runs the 80 SHA-1 rounds over one 64-byte block and adds the result into the state. The
     * block array is overwritten in place while the message schedule is expanded.
     */
    private void process(byte[] message) {
            int a = dynamicInteger1, b = dynamicInteger2, c = dynamicInteger3, d = dynamicInteger4, e = dynamicInteger5;
            //The 16 words of the block are used as a circular
            //queue: from i = 16 on, each new expanded word
            //overwrites the word that was used 16 rounds ago.
            int circularQueueMask = 16 - 1;
            for(int i = 0; i <= 79; i++ ) {
                    //i & (15 = n - 1) is the same as modulo:
                    int iThSpot = i & circularQueueMask;
                    // Slot i&15 still holds word i-16, and the slots +13, +8 and +2 hold words
                    // i-3, i-8 and i-14. For example, at i = 16, w13^w8^w2^w0 is rotated left by 1
                    // and stored in slot 0 as w16.
                    if(i >= 16) {
                            //words i-3, i-8, i-14 and i-16: 13 + 8 + 2 + 0 in the queue
                            int loc13 = (iThSpot + 13) & circularQueueMask;                                 
                            int loc8 = (iThSpot + 8) & circularQueueMask;                                 
                            int loc2 = (iThSpot + 2) & circularQueueMask;

                            int loc13Word = readFromByteArray(loc13, message);
                            int loc8Word = readFromByteArray(loc8, message);
                            int loc2Word = readFromByteArray(loc2, message);
                            int iThSpotWord = readFromByteArray(iThSpot, message);
                            int xoredBytes = loc13Word ^ loc8Word ^ loc2Word ^ iThSpotWord;

                            // Rotation left by one bit. The unsigned shift >>> brings the top bit
                            // around without sign extension.
                            int xoredBytesRotated = (xoredBytes << 1) | (xoredBytes >>> 31);
                            writeToByteArray(iThSpot, xoredBytesRotated, message);                                          
                    }

                    //Message word for this round
                    int messageWord = readFromByteArray(iThSpot, message);                              

                    if(i >= 0 && i <= 19) {
                            int temp = (a << 5) | (a >>> 27);
                            temp += function1(b,c,d);
                            temp += e;
                            temp += messageWord;
                            temp += this.fixedInteger1;

                            e = d;
                            d = c;
                            // A left rotation by 30 bits, equal to a right rotation by 2. int
                            // addition wraps modulo 2^32, as SHA-1 needs.
                            c = (b << 30) | (b >>> 2);
                            b = a;
                            a = temp;
                    }

                    if(i >= 20 && i <= 39) {
                            int temp = (a << 5) | (a >>> 27);
                            temp += function2(b,c,d);
                            temp += e;
                            temp += messageWord;
                            temp += this.fixedInteger2;
                            e = d;
                            d = c;
                            c = (b << 30) | (b >>> 2);
                            b = a;
                            a = temp;
                    }

                    if(i >= 40 && i <= 59) {
                            int temp = (a << 5) | (a >>> 27);
                            temp += function3(b,c,d);
                            temp += e;
                            temp += messageWord;
                            temp += this.fixedInteger3;
                            e = d;
                            d = c;
                            c = (b << 30) | (b >>> 2);
                            b = a;
                            a = temp;
                    }

                    if(i >= 60 && i <= 79) {
                            int temp = (a << 5) | (a >>> 27);

                            temp += function2(b,c,d);
                            temp += e;
                            temp += messageWord;
                            temp += this.fixedInteger4;

                            e = d;
                            d = c;
                            c = (b << 30) | (b >>> 2);
                            b = a;
                            a = temp;
                    }
            }

            //And to round it off:
            this.dynamicInteger1 += a;
            this.dynamicInteger2 += b;
            this.dynamicInteger3 += c;
            this.dynamicInteger4 += d;
            this.dynamicInteger5 += e;
            return;
    }
}
