// Example: reads an event-type XML file and an events file through EventParserInitializer and
// EventReader, and prints each event's batch time, channel and typed field values.
// Run it with the README's command.
import com.raldemex.event.Event;
import com.raldemex.event.EventReader;
import com.raldemex.event.parser.EventParser;
import com.raldemex.event.parser.util.EventParserInitializer;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class ReadEvents {
	public static void main(String[] args) throws Exception {
		EventParser parser = new EventParserInitializer(Files.readString(Path.of(args[0]))).getParser();
		try (BufferedReader in = Files.newBufferedReader(Path.of(args[1]))) {
			EventReader reader = new EventReader(in, "default");
			Long[] time = new Long[1];
			Boolean[] finished = { false };
			while (true) {
				for (Event event : reader.getNextEvents(time, finished)) {
					event.setEventParser(parser);
					System.out.println("batch " + time[0] + ", channel \"" + event.getChannel() + "\": " + event.getName());
					for (Map.Entry<String, Object> field : event.getFieldsMap().entrySet())
						System.out.println("    " + field.getKey() + " = " + field.getValue() + " (" + field.getValue().getClass().getSimpleName() + ")");
				}
				if (finished[0]) break;
			}
		}
	}
}
