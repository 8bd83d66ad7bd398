/*
 * Spreads each symbol's normalized count over a power-of-two table by walking a fixed stride
 * modulo the table size, skipping positions above highThreshold, and returns the final position.
 */
package io.airlift.compress.zstd;

abstract class FseCompressionTable {

    private static int calculateStep(int tableSize) {
        // For sizes of 8 or more this gives an odd stride, so the walk reaches every slot; for
        // example, size 16 gives 8 + 2 + 3 = 13.
        return (tableSize >>> 1) + (tableSize >>> 3) + 3;
    }

    public static int spreadSymbols(
            short[] normalizedCounts,
            int maxSymbolValue,
            int tableSize,
            int highThreshold,
            byte[] symbolTable) {
        int mask = tableSize - 1;
        int step = calculateStep(tableSize);

        int position = 0;
        for (byte symbol = 0; symbol <= maxSymbolValue; symbol++) {
            for (int i = 0; i < normalizedCounts[symbol]; i++) {
                symbolTable[position] = symbol;
                do {
                    position = (position + step) & mask;
                } while (position > highThreshold);
            }
        }
        return position;
    }
}
