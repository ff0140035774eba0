package com.raldemex.event;

import com.raldemex.event.parser.ParserRuntimeException;
import com.raldemex.event.parser.StringFieldType;
import com.raldemex.util.CommentStripper;
import com.raldemex.util.Logger;
import com.raldemex.util.MonitorScriptUtils;
import com.raldemex.util.Substring;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

/**
 * A class for loading a file contains string format events,
 * constructing them, and returning them as Event objects
 */
public class EventReader {

	private final CommentStripper bufferedReader;

	private final String defaultChannel;

    String line = null;
   
    boolean first = false;

    private Logger LOGGER = Logger.getLogger(EventReader.class);

    /* Construct an EventReader to read from a buffered reader, with events defaulting to go to a particular channel */
    public EventReader(BufferedReader reader, String defaultChannel) {
        bufferedReader = new CommentStripper(reader, false);
        this.defaultChannel = defaultChannel;
        line = null;
        first = false;
    }
    
    /**
     * Creates an Event from a line, which may start with a quoted channel name
     * followed by a comma.
     *
     * @return the Event for the line
     */
	private Event createEvent(String line, String defaultChannel) {
		line = line.trim();
		if (line.startsWith("\"")) {
			// if the first character in the line is a quote, lets assume the beginning of an escaped string channel
			Substring channelNameSubstring = MonitorScriptUtils.getNextStringTokenFrom(new Substring(line));

			// count up to the first character after the channel names
			String channelNameString = channelNameSubstring.toString();
			int idx = channelNameString.length();
			while (idx < line.length() && Character.isWhitespace(line.charAt(idx))) idx++;
			if (idx >= line.length() || line.charAt(idx) != ',') throw new ParserRuntimeException("Missing , after channel name");
			idx++;
			while (idx < line.length() && Character.isWhitespace(line.charAt(idx))) idx++;

			return new Event(line.substring(idx), StringFieldType.TYPE.parse(channelNameString));
		} else {
			return new Event(line, defaultChannel);
		}		
	}
	
    /**
     * Returns the next event or collection of events that occur at the same 
     * absolute logical or simulated time.
     *
     * @return Vector The collection of <code>Event</code>s from the <code>Queue</code>.
     */
    public Vector<Event> getNextEvents(Long[] timestampHolder, Boolean[] finishedHolder) {
		Vector<Event> vec = new Vector<Event>();
    
		if(timestampHolder == null || timestampHolder.length == 0) {
			timestampHolder = new Long[1];
		}
		timestampHolder[0] = null;
    
		if(finishedHolder == null || finishedHolder.length == 0) {
			finishedHolder = new Boolean[1];
		}
		finishedHolder[0] = new Boolean(false);
    
		if(!first) {
			try {
				line = bufferedReader.readLine();
				if(line == null) {
					finishedHolder[0] = new Boolean(vec.size() == 0);
				} else {
					line = line.trim();
				}
			} catch (IOException ioe) {
				finishedHolder[0] = new Boolean(vec.size() == 0);
				line = null;
			}
			first = true;
		}
    
		do {
	        
			// Handle missing lines, blank lines and comments
			if(line == null || line.length() == 0 || line.charAt(0) == '#') {
				try {
					line = bufferedReader.readLine();
				
					if(line == null) {
						finishedHolder[0] = new Boolean(vec.size() == 0);
					} else {
						line = line.trim();
					}
				}catch (IOException ioe) {
					finishedHolder[0] = new Boolean(vec.size() == 0);
					line = null;
				}
				
				continue;
			}
	        
			// Handle BATCH control                     
			if (line.startsWith("BATCH")&&(line.length()==5 || Character.isWhitespace(line.charAt(5)))) {
				// Set the batch number, which may be null  
				if (line.length()>5)
					timestampHolder[0] = Long.valueOf(line.substring(5).trim());
				do {
					try {
						line = bufferedReader.readLine();
						if(line == null) {
							finishedHolder[0] = new Boolean(vec.size() == 0);
						} else {
							line = line.trim();
						}
					} catch (IOException ioe) {
						finishedHolder[0] = new Boolean(vec.size() == 0);
						line = null;
					}
					if(line != null) {
						// Handle blank lines and comments
						if(line.length() == 0 || line.charAt(0) == '#') {
							continue;
						}
            
						if (line.startsWith("BATCH")&&(line.length()==5 || Character.isWhitespace(line.charAt(5))))
							return vec;

						line = line.trim();
						if (line.length()!=0) {
							try {
								vec.addElement(createEvent(line, defaultChannel));
							} catch (ParserRuntimeException pre) {
								LOGGER.warn("Failed to parse: " + line);
							}
						}
					}
				}while(line != null);
			} else {
				line = line.trim();
				if (line.length()!=0) {
					first = false;
					try {
						vec.addElement(createEvent(line, defaultChannel));
					} catch (ParserRuntimeException pre) {
						LOGGER.warn("Failed to parse: " + line);
					}
					return vec;
				}
			}
		} while(line != null);
		return vec;
	}
}
