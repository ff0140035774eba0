/*
 * Keeps an ordered list of error entries for each message sequence number, where each entry is a
 * level and a text. addError creates a sequence's list on first use and appends to it. numErrors
 * and getError read that list back by position, and clearErrors drops the whole list.
 */
package com.raldemex.util;

import java.util.HashMap;
import java.util.Vector;

/**
 * Stores the errors recorded against message sequence numbers.
 */
public class MessageErrorStore {
    public static class ErrorEntry {
        
        private int errorLevel;
        private String message;
        
        ErrorEntry(int errorLevel, String message) {
            this.errorLevel = errorLevel;
            this.message = message;
        }
        
        /**
         * Leaves the level at 0 and the message null.
         */
        public ErrorEntry() {
        }

        public int getErrorLevel() {
            return errorLevel;
        }
        
        public String getMessage() {
            return message;
        }
    }
    
    
    /**
     * A sequence that has no errors has no key here, so numErrors gives 0 for it without storing
     * an empty list.
     */
    HashMap<Long, Vector<ErrorEntry>> map = new HashMap<Long, Vector<ErrorEntry>>();
    public MessageErrorStore() {

    }
    
    public void addError(long sequenceNum, int level, String message) {
        Long seqKey = new Long(sequenceNum);
        Vector<ErrorEntry> v;
        if (map.containsKey(seqKey)) {
            v = map.get(seqKey);
        } else {
            v = new Vector<ErrorEntry>();
            map.put(seqKey, v);
        }
        v.add(new ErrorEntry(level, message));
    }
    
    public int numErrors(long sequenceNum) {
        Long seqKey = new Long(sequenceNum);
        if (map.containsKey(seqKey)) {
            return map.get(seqKey).size();
        } else {
            return 0;
        }
    }
    
    public ErrorEntry getError(long sequenceNum, int i) {
        Long seqKey = new Long(sequenceNum);
        if (map.containsKey(seqKey)) {
            Vector<ErrorEntry> v = map.get(seqKey);
            // Returns null for an unknown sequence and for an index at or past the count, e.g.
            // index 2 after two errors were added.
            if (i < v.size()) {
                return v.elementAt(i);
            }
        }
        return null;
    }
    
    public void clearErrors(long sequenceNum) {
        map.remove(new Long(sequenceNum));
    }
    
    
    
}
