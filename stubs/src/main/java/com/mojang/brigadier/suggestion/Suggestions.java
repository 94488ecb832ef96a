// Stand-in for Brigadier's Suggestions: the completions offered for a part of a command line.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final int start;
    private final List<String> list;

    public Suggestions(int start, List<String> list) {
        this.start = start;
        this.list = List.copyOf(list);
    }

    public int getStart() { return start; }

    public List<String> getList() { return list; }

    public boolean isEmpty() { return list.isEmpty(); }
}
