/*
 * Holds an immutable two-line MOTD and the weight used when picking it at random.
 */
package com.example.motd.manager;

public class MOTDEntry {

    private final String line1;
    private final String line2;
    private final int weight;

    public MOTDEntry(String line1, String line2) {
        this(line1, line2, 1);
    }

    public MOTDEntry(String line1, String line2, int weight) {
        // Null lines become empty strings, so getFullMotd and callers never see null.
        this.line1  = line1 != null ? line1 : "";
        this.line2  = line2 != null ? line2 : "";
        // Weights below one are raised to one, so 0 or -5 both become 1.
        this.weight = Math.max(1, weight);
    }

    public String getFullMotd() {
        return line2.isEmpty() ? line1 : line1 + "\n" + line2;
    }

    public String getLine1()  { return line1; }
    public String getLine2()  { return line2; }
    public int    getWeight() { return weight; }
}
