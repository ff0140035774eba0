/*
 * Holds two fixed word lists for MonitorScript, both filled once in the static initializer:
 * unreserved keywords and reserved words. isKeywordOrReserved tells whether a string appears in
 * either list. main prints only the keyword list. After class initialization neither set is
 * changed; they are only read.
 */
package com.raldemex.util;

import java.util.HashSet;

/**
 * Unreserved keywords and reserved words of MonitorScript.
 */
class MonitorScriptKeywords {
    /**
     * Matching against this set is exact and case-sensitive. Every entry is lowercase except
     * currentTime, so "If" or "Send" is not found here.
     */
    private static HashSet<String> keywordSet = new HashSet<String>();
    /**
     * Lists several words in both lowercase and uppercase, such as "join" and "JOIN" or "smallest"
     * and "SMALLEST". Lookups are case-sensitive, so each spelling is found only if it is listed
     * on its own.
     */
    private static HashSet<String> reservedWordSet = new HashSet<String>();
    
    static {
        // unreserved keywords:
        keywordSet.add("all");
        keywordSet.add("constant");
        keywordSet.add("send");
        keywordSet.add("from");
        keywordSet.add("if");
        keywordSet.add("returns");
        keywordSet.add("not");
        keywordSet.add("within");
        keywordSet.add("optional");
        keywordSet.add("xor");
        keywordSet.add("emit");
        keywordSet.add("while");
        keywordSet.add("integer");
        keywordSet.add("decimal");
        keywordSet.add("action");
        keywordSet.add("continue");
        keywordSet.add("sequence");
        keywordSet.add("else");
        keywordSet.add("string");
        keywordSet.add("monitor");
        keywordSet.add("completed");
        keywordSet.add("join");
        keywordSet.add("true");
        keywordSet.add("unique");
        keywordSet.add("on");
        keywordSet.add("with");
        keywordSet.add("die");
        keywordSet.add("float");
        keywordSet.add("return");
        keywordSet.add("bounded");
        keywordSet.add("wildcard");
        keywordSet.add("unbounded");
        keywordSet.add("retain");
        keywordSet.add("default");
        // This is the only mixed-case keyword, so a lookup of "currenttime" or "CURRENTTIME" does
        // not find it in this set.
        keywordSet.add("currentTime");
        keywordSet.add("equals");
        keywordSet.add("aggregate");
        keywordSet.add("package");
        keywordSet.add("to");
        keywordSet.add("static");
        keywordSet.add("persistent");
        keywordSet.add("enqueue");
        keywordSet.add("switch");
        keywordSet.add("for");
        keywordSet.add("event");
        keywordSet.add("route");
        keywordSet.add("select");
        keywordSet.add("unmatched");
        keywordSet.add("or");
        keywordSet.add("every");
        keywordSet.add("try");
        keywordSet.add("boolean");
        keywordSet.add("dictionary");
        keywordSet.add("in");
        keywordSet.add("stream");
        keywordSet.add("group");
        keywordSet.add("where");
        keywordSet.add("false");
        keywordSet.add("partition");
        keywordSet.add("as");
        keywordSet.add("import");
        keywordSet.add("then");
        keywordSet.add("new");
        keywordSet.add("throw");
        keywordSet.add("ifpresent");
        keywordSet.add("and");
        keywordSet.add("by");
        keywordSet.add("having");
        keywordSet.add("rstream");
        keywordSet.add("case");
        keywordSet.add("wait");
        keywordSet.add("at");
        keywordSet.add("any");
        keywordSet.add("print");
        keywordSet.add("catch");
        keywordSet.add("log");
        keywordSet.add("using");
        keywordSet.add("spawn");
        keywordSet.add("break");
        
        // reserved words:
        reservedWordSet.add("eval");
        reservedWordSet.add("PARTITION");
        reservedWordSet.add("RSTREAM");
        reservedWordSet.add("interface");
        reservedWordSet.add("TRUE");
        reservedWordSet.add("except");
        reservedWordSet.add("public");
        reservedWordSet.add("abstract");
        reservedWordSet.add("null");
        reservedWordSet.add("BY");
        reservedWordSet.add("JOIN");
        reservedWordSet.add("volatile");
        reservedWordSet.add("bignum");
        reservedWordSet.add("native");
        reservedWordSet.add("super");
        reservedWordSet.add("SYNC");
        reservedWordSet.add("runtime");
        reservedWordSet.add("SMALLEST");
        reservedWordSet.add("smallest");
        reservedWordSet.add("AND");
        reservedWordSet.add("synchronized");
        reservedWordSet.add("enum");
        reservedWordSet.add("WITH");
        reservedWordSet.add("WHERE");
        reservedWordSet.add("streamsource");
        reservedWordSet.add("FALSE");
        reservedWordSet.add("sortedsequence");
        reservedWordSet.add("throws");
        reservedWordSet.add("byte");
        reservedWordSet.add("implements");
        reservedWordSet.add("sync");
        reservedWordSet.add("table");
        reservedWordSet.add("HAVING");
        reservedWordSet.add("finally");
        reservedWordSet.add("GROUP");
        reservedWordSet.add("class");
        reservedWordSet.add("protected");
        reservedWordSet.add("otherwise");
        reservedWordSet.add("RETAIN");
        reservedWordSet.add("SELECT");
        reservedWordSet.add("OR");
        reservedWordSet.add("EQUALS");
        // "monitor" and "join" are in both sets. isKeywordOrReserved accepts a match from either
        // set, so the overlap does not change its answer. main still prints these two words
        // because they are keywords.
        reservedWordSet.add("monitor");
        reservedWordSet.add("transient");
        reservedWordSet.add("LARGEST");
        reservedWordSet.add("ALL");
        reservedWordSet.add("IN");
        reservedWordSet.add("NOT");
        reservedWordSet.add("WITHIN");
        reservedWordSet.add("largest");
        reservedWordSet.add("instanceof");
        reservedWordSet.add("private");
        reservedWordSet.add("void");
        reservedWordSet.add("immutable");
        reservedWordSet.add("window");
        reservedWordSet.add("await");
        reservedWordSet.add("extends");
        reservedWordSet.add("UNIQUE");
        reservedWordSet.add("EVERY");
        reservedWordSet.add("FROM");
        reservedWordSet.add("char");
        reservedWordSet.add("join");
    }
    
    /**
     * The class is used only through its static members, so no instance is needed.
     */
    private MonitorScriptKeywords() {}

    /**
     * Checks the keyword set first, then the reserved set. For example, "send" is true from the
     * keywords, "void" is true from the reserved words, and "Void" is false because neither set
     * has that spelling. HashSet.contains gives false for null, so a null argument gives false.
     */
    static boolean isKeywordOrReserved(String s) { 
        return keywordSet.contains(s) || reservedWordSet.contains(s);
    }
    /** Prints the unreserved keywords. */
    public static void main(String[] args) {
        // Prints one word per line. HashSet iteration order is unspecified, so the order may
        // differ between runs. Reserved words are not printed.
        for(String s : keywordSet)
            System.out.println(s);
    }
}
