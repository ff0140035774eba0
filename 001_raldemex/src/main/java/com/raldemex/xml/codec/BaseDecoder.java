package com.raldemex.xml.codec;

import com.raldemex.event.parser.FieldTypes;
import com.raldemex.event.parser.SequenceFieldType;
import com.raldemex.event.parser.StringFieldType;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.dom.DOMSource;

import org.codehaus.stax2.XMLInputFactory2;
import org.w3c.dom.Node;

public class BaseDecoder
	{
		protected final Logger log;
		protected final XMLInputFactory2 factory2;

		// None of the following should become static variables

		protected Map<String,Integer> lastSiblingIndexForChildren;
		protected Map<String,Integer> lastTwinIndexForSiblings;
		protected Map<String, String> flattenedXMLMap;  
		protected Set<String> eventKeys;
		protected Map<String, List<String>> seqMap;

		// Only used in a single thread
		protected boolean debugEnabled;
		
		// Constructor parameters
		protected final boolean trimXMLText;
		protected final boolean skipNullFields;
		protected final boolean generateTwinOrderSuffix;
		protected final boolean generateSiblingOrderSuffix;
		protected final Set<String> parseCDATA_undocumented;
		protected final List<String> sequenceFields;
		
		protected final Map<String, List<String>> ensurePresent;
		protected final Map<String, String> separators;
		
		// Filters
		protected final Set<String> nodesToMap;
		protected final Set<String> nodesToParse;
		
		private static volatile boolean loggedDecoderVersionAlready = false;
		
		public BaseDecoder(Logger log,
				boolean skipNullFields,
				boolean trimXMLText,
				boolean generateTwinOrderSuffix,
				boolean generateSiblingOrderSuffix,
				Set<String> parseCDATA,
				List<String> sequenceFields,
				Map<String, List<String>> ensurePresent,
				Map<String, String> separators,
				Set<String> nodesToMap,
				List<String> xmlFields,
				boolean logFlattenedXML,
				boolean namespaceAware
						) throws ParserConfigurationException
		{
			this.log = log;
			this.factory2 = (XMLInputFactory2)XMLInputFactory2.newInstance();
			factory2.setProperty(XMLInputFactory2.IS_VALIDATING, Boolean.FALSE);
			factory2.setProperty(XMLInputFactory2.IS_NAMESPACE_AWARE, namespaceAware);

			// Report CDATA sections and other fragments as separate events
			factory2.configureForRoundTripping();
			// Never resolve external entities
			factory2.setProperty(XMLInputFactory2.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			
			if (!loggedDecoderVersionAlready) {
				loggedDecoderVersionAlready = true;
				log.info(MessageFormat.format("Decoder initialized: using Stax XML Stream Reader ''{0}''", factory2.getClass().getName()));
			}
			
			if (logFlattenedXML)
				eventKeys = new LinkedHashSet<String>();
			else
				eventKeys = null;
			
			this.trimXMLText = trimXMLText;
			this.skipNullFields = skipNullFields;
			this.generateTwinOrderSuffix = generateTwinOrderSuffix;
			this.generateSiblingOrderSuffix = generateSiblingOrderSuffix;
			
			if (parseCDATA.size() > 0)
				this.parseCDATA_undocumented = parseCDATA;
			else
				this.parseCDATA_undocumented = null;
			this.sequenceFields = sequenceFields;

			if (ensurePresent.size() > 0) {
				this.ensurePresent = new HashMap<String, List<String>>(ensurePresent);
				// make sure we have versions both with and without the trailing node separator
				for(Map.Entry<String, List<String>> e : ensurePresent.entrySet()) {
					String s = e.getKey();
					if (s.endsWith(NodePath.nodeSeparator))
						this.ensurePresent.put(s.substring(0, s.length() - NodePath.nodeSeparator.length()), e.getValue());
					else
						this.ensurePresent.put(s + NodePath.nodeSeparator, e.getValue());
				}
			}
			else {
				this.ensurePresent = null;
			}
			
			if (separators.size() > 0) {
				this.separators = new HashMap<String, String>(separators);
				// make sure we have versions both with and without the trailing node separator
				for(Map.Entry<String, String> e : separators.entrySet()) {
					String s = e.getKey();
						if (s.endsWith(NodePath.nodeSeparator))
							this.separators.put(s.substring(0, s.length() - NodePath.nodeSeparator.length()), e.getValue());
						else
							this.separators.put(s + NodePath.nodeSeparator, e.getValue());
				}
			}
			else {
				this.separators = null;
			}

			if (log.debugEnabled()) {
				log.debug("ensurePresent: " + this.ensurePresent);
				log.debug("separators: " + this.separators);
			}
			
			
			if (nodesToMap.size() == 0) {
				// means don't use
				this.nodesToMap = null;
				this.nodesToParse = null;
			} else {
				// Create and populate nodesToMap
				// Do not include index suffix in inputs, so normalize them
				this.nodesToMap = new HashSet<String>();
				for(String s : nodesToMap) {
					s = s.replaceAll("#[0-9]+", "");
					s = s.replaceAll("\\[[0-9]+\\]", "");
					this.nodesToMap.add(s);
					// make sure we have versions both with and without the trailing node separator
					if (s.endsWith(NodePath.nodeSeparator))
						this.nodesToMap.add(s.substring(0, s.length() - NodePath.nodeSeparator.length()));
					else
						this.nodesToMap.add(s + NodePath.nodeSeparator);
				}
				this.nodesToMap.addAll(xmlFields);
				
				// Create and populate nodesToParse
				
				this.nodesToParse = new HashSet<String>();
				
				// Include all mapped nodes and their parents, plus the nodes needed for
				// separators, sequence fields and CDATA parsing

				addNodesAndParentsTo(this.nodesToMap, nodesToParse);
				if (this.separators != null) // add these too
					addNodesAndParentsTo(this.separators.keySet(), nodesToParse);
				if (this.sequenceFields != null)
					addNodesAndParentsTo(this.sequenceFields, nodesToParse);
				if (parseCDATA_undocumented != null)
					addNodesAndParentsTo(parseCDATA_undocumented, nodesToParse);
				
				if (log.debugEnabled()) {
					{
						StringBuilder sb = new StringBuilder();
						sb.append("nodesToMap = [");
						List<String> list = new ArrayList<String>(this.nodesToMap);
						Collections.sort(list);
						for (String s : list) {
							sb.append("\n\t\"" + s + "\"");
						}
						sb.append("\n\t]");
						log.debug(sb.toString());
					}
					{
						StringBuilder sb = new StringBuilder();
						sb.append("nodesToParse = [");
						List<String> list = new ArrayList<String>(this.nodesToParse);
						Collections.sort(list);
						for (String s : list) {
							sb.append("\n\t\"" + s + "\"");
						}
						sb.append("\n\t]");
						log.debug(sb.toString());
					}
				}
			}
		}
		
		private static void addNodesAndParentsTo(Collection<String> nodesToAdd, Collection<String> result) {
			// add this node, and parent if present, with and without /.
			// at the end, result will have all nodes in nodesToAdd plus all their parents, plus /. versions of all those
			for(String s : nodesToAdd) {
				s = s.replaceAll("#[0-9]+", "");
				s = s.replaceAll("\\[[0-9]+\\]", "");
				while (!result.contains(s)) {
					result.add(s);
					if (!s.endsWith(NodePath.nodeSeparator))
						result.add(s + NodePath.nodeSeparator);

					// look for the parent
					int i = s.lastIndexOf(NodePath.nodeSeparator);
					if (s.lastIndexOf(".") > i) {
						// a "." after the last separator marks a nearer parent
						i = s.lastIndexOf(".");
					}
					if (i <= 0) break;
					else {
						s = s.substring(0, i);
					}
				}
			}
		}
		
		public synchronized void decode(Object xml, Map<String, String> map, String fieldPrefix) throws XMLStreamException
		{
			this.flattenedXMLMap = map;
			
			this.lastSiblingIndexForChildren = new HashMap<String,Integer>();
			
			this.lastTwinIndexForSiblings = new HashMap<String,Integer>();
			
			this.seqMap = new HashMap<String, List<String>>();
			
			if (eventKeys != null)
				eventKeys.clear();

			if (!generateTwinOrderSuffix && ! generateSiblingOrderSuffix && sequenceFields.size() == 0)
			{
				// Nothing would be generated, so skip parsing.
				return;
			}

			this.debugEnabled = log.debugEnabled();
			
			// Create a stream reader for the supported input types
			XMLStreamReader stream = null;
			if (xml instanceof String)
				stream = factory2.createXMLStreamReader(new StringReader(((String)xml)));
			else if (xml instanceof byte[])
				stream = factory2.createXMLStreamReader(new ByteArrayInputStream( ((byte[]) xml)));
			else if(xml instanceof Node)
				stream = factory2.createXMLStreamReader(new DOMSource((Node)xml));
			else 
				throw new XMLStreamException("Unsupported type for xml data");
			if(stream == null )
				throw new XMLStreamException("Factory failed to create Stream");
				
			// navigate and map the data
			addFields(NodePath.createRootNode(fieldPrefix), stream, /*ordered*/false);

			// now construct the sequence fields
			SequenceFieldType<String> sequenceFieldType = FieldTypes.sequence(StringFieldType.TYPE);
			
			for (String seq : sequenceFields)
			{
				List<String> seqValueList = seqMap.get(seq);
				if (null != seqValueList)
					addToNormalisedEvent(seq, sequenceFieldType.format(seqValueList));
			}
			
			if (eventKeys != null) {
				StringBuilder normEventLogMessage = new StringBuilder();
				int normEventFieldNamePad = 30;
				for (String fieldName: eventKeys) {
					if (fieldName.length()+2 > normEventFieldNamePad && fieldName.length()+2 < 150) normEventFieldNamePad = fieldName.length()+2;
      			}
				for (String fieldName: eventKeys) {
					String value = map.get(fieldName);
					String valueToPrint = value;
					if (!seqMap.containsKey(fieldName)) {
						valueToPrint = "\"" + valueToPrint + "\"";
					}
					if (value == null)
						valueToPrint = "";
					normEventLogMessage.append(String.format("\n\t%1$-" + normEventFieldNamePad + "s = %2$s", "\"" + fieldName + "\"", valueToPrint));
				}
				
				log.info("XML string was flattened to this: " + normEventLogMessage);
			}
			
			// clean up
			this.flattenedXMLMap = null;
			this.lastSiblingIndexForChildren = null;
			this.lastTwinIndexForSiblings = null;
			this.seqMap = null;
		}

		@SuppressWarnings("boxing")
		protected void addFields(NodePath parentPath, XMLStreamReader stream, boolean ordered) throws XMLStreamException 
		{
			// Now map through each child of this node
			
			HashMap<String/*parentPath*/, Boolean/*true*/> hasTextMap = null;
			HashMap<String/*parentPath*/, Boolean/*true*/> hasCDataMap = null;
			if (ensurePresent != null) {
				hasTextMap = new HashMap<String/*parentPath*/,Boolean/*true*/>();
				hasCDataMap = new HashMap<String/*parentPath*/,Boolean/*true*/>();
			}
			
			while (stream.hasNext())
			{
				int type = stream.next();
				switch(type)
				{
					case XMLStreamConstants.START_ELEMENT:
																					
						NodePath nodePath = new NodePath(parentPath, stream.getLocalName(), true);
						
						if (this.nodesToParse != null && !this.nodesToParse.contains(nodePath.getPlainPath())) {
							// Ignore
							if (debugEnabled) log.debug("addFields: not parsing filtered node: " + nodePath.getTwinSuffixedPath());
							// Discard tokens until we get the matching end element
							int numStartElementsSeen = 0;
							boolean ignoreElements=true;
							while (ignoreElements && stream.hasNext()) {
								int tt = stream.next();
								switch (tt) {
								case XMLStreamConstants.START_ELEMENT:
									numStartElementsSeen++;
									break;
								case XMLStreamConstants.END_ELEMENT:
									if (numStartElementsSeen <= 0)
										ignoreElements=false;
									else 
										numStartElementsSeen--;
									break;
								}
								
							}
							assert(numStartElementsSeen == 0);
							continue;
						}
						else {

							parentPath = addField(nodePath, ordered, /*value*/null, true);
							
							ordered = true;
							// Handle (map) attributes of this element
							for (int i=0; i < stream.getAttributeCount(); i++)
								addField(new NodePath(parentPath, getAttributeFieldName(stream.getAttributeLocalName(i)), false), /*ordered*/false, stream.getAttributeValue(i), false);
						}
						
						break;

					case XMLStreamConstants.END_ELEMENT:
						parentPath = parentPath.getParentNodePath();
						break;
					
					case XMLStreamConstants.PROCESSING_INSTRUCTION:
						if (log.debugEnabled())
							log.debug("Skipping Processing Instruction node <?" + stream.getPITarget() + " " + stream.getPIData() + "?>");
						break;

					case XMLStreamConstants.COMMENT:
						break;
						
					case XMLStreamConstants.SPACE:
						break;
						
					case XMLStreamConstants.CHARACTERS:
						
						if (stream.isWhiteSpace())
							break;
												
						nodePath = new NodePath(parentPath, getTextFieldName(), false);
						
						if (this.nodesToParse != null && !this.nodesToParse.contains(nodePath.getPlainPath())) {
							// Ignore
							if (debugEnabled) log.debug("addFields: not parsing filtered node: " + nodePath.getTwinSuffixedPath());
							continue;
						}
						
						String value = stream.getText();
						if (trimXMLText)
							value = value.trim();

						if (ensurePresent != null)
							hasTextMap.put(parentPath.getPlainPath(), true);
						
						addField(nodePath, /*ordered*/true, value, false);
						
						// fix the path so it doesn't contain text() 
						nodePath = parentPath;
						
						break;
					case XMLStreamConstants.CDATA:
						if (stream.hasText() && stream.getTextLength() < 1)
							continue;
						
						nodePath = new NodePath(parentPath, getCDATAFieldName(), false);
						
						if (this.nodesToParse != null && !this.nodesToParse.contains(nodePath.getPlainPath())) {
							// Ignore
							if (debugEnabled) log.debug("addFields: not parsing filtered node: " + nodePath.getTwinSuffixedPath());
							continue;
						}
						
						if (ensurePresent != null)
							hasCDataMap.put(parentPath.getPlainPath(),true);
						
						String cdata = stream.getText();
						
						parentPath = addField(nodePath, /*ordered*/true, cdata, true);
						
						String plainName = parentPath.getPlainPath();
						
						// Parse CDATA section if required
						if (parseCDATA_undocumented != null && parseCDATA_undocumented.contains(plainName))
						{									
							parentPath = NodePath.addTrailingSeparator(parentPath);

							if (log.debugEnabled())
								log.debug("Parsing CDATA node: " + parentPath.getSiblingSuffixedPath());
							
							try
							{
								cdata = cdata.trim();
								XMLStreamReader cdataStream = factory2.createXMLStreamReader(new StringReader(cdata));
								
								// Start a new sub-tree in the same object hierarchy as the current stream
								addFields(parentPath, cdataStream, /*ordered*/false);
							}
							catch (XMLStreamException e)
							{
								log.error("Parser error parsing XML under CDATA node "+ parentPath.getSiblingSuffixedPath() + ": " + getParseExceptionString(e));
								if(log.debugEnabled())
									log.debug("CDATA parse error (details): \n" + ExceptionUtil.stackTraceFromException(e));
								
							}
							catch (Exception e)
							{
								log.error("Parser error parsing XML under CDATA node "+ parentPath.getSiblingSuffixedPath() + ": " + ExceptionUtil.getMessageFromException(e));
								if(log.debugEnabled())
									log.debug("CDATA parse error (details): \n" + ExceptionUtil.stackTraceFromException(e));
							}
						}
						// fix the path so it doesn't contain CDATA() 
						nodePath = nodePath.getParentNodePath();
						parentPath = nodePath;
						
						break;
						
					case XMLStreamConstants.START_DOCUMENT:
					case XMLStreamConstants.END_DOCUMENT:
					case XMLStreamConstants.ATTRIBUTE:
						break;
						
					default:
						/* Other node types (e.g. ENTITY_REFERENCE, DTD, NAMESPACE) are not
						 * supported: warn, skip the node and go on with the rest of the stream.
						 */
						log.warn(MessageFormat.format("Parser warning - Found unsupported XML node type ''{0}'' (ignoring)", stream.getEventType()));
						continue;
				}
				
				if (ensurePresent != null)
				{
					// check had text/cdata to see if want to set here
					String plainName = parentPath.getPlainPath();
					switch(stream.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						if (ensurePresent.containsKey(plainName)) {
							List<String> v = ensurePresent.get(plainName);
							for(String sub : v) {
								if (sub.startsWith("@"))
								{
									// ensure exists on this node
									String attr = sub.substring("@".length());
									boolean hasAttr = false;
									for (int i=0; i < stream.getAttributeCount(); i++) {
										//assume can handle empty ns
										if (stream.getAttributeLocalName(i).equals(attr)){
											hasAttr=true; break;
										}
									}
									if (!hasAttr) {
										addField(new NodePath(parentPath, sub, false), /*ordered*/false, "", false);
									}
								}
							}
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						NodePath tempPath = new NodePath(parentPath,  stream.getLocalName(), true);
						plainName = tempPath.getPlainPath();
						// check the closed element for missing text() / CDATA() children
						if (ensurePresent.containsKey(plainName)) {
							List<String> v = ensurePresent.get(plainName);
							for(String sub : v) {
								if (sub.equals("text()")) {
									if (!hasTextMap.containsKey(plainName))
										addField(new NodePath(tempPath, sub, false), /*ordered*/false, "", false);
									else
										hasTextMap.remove(plainName); // no longer needed
								}
								if (sub.equals("CDATA()")) {
									if (!hasCDataMap.containsKey(plainName))
										addField(new NodePath(tempPath, sub, false), /*ordered*/false, "", false);
									else
										hasCDataMap.remove(plainName);
								}
							}
						}
						break;
					}
				}
			}
		}
		
		/**
		 * Insert a field value into the normalised event. 
		 * @param nodePath The path to add
		 * @param ordered If true, twin and/or sibling index suffix will be applied as configured
		 * @param value The value
		 * @return NodePath including the twin and/or sibling suffix if configured
		 */
		protected NodePath addField(NodePath nodePath, boolean ordered, String value, boolean isPotentialSequenceSeparator)
		{
			NodePath newNodePath = nodePath;
			String plainPath = newNodePath.getPlainPath();
			
			if (isPotentialSequenceSeparator && separators != null) { // See if anyone wants to use this as a sequence field separator. 
				// Note that this isn't necessarily the node that's going to end up in the sequence.
				String sequenceFieldSeparatorValue = separators.get(plainPath);
				if (sequenceFieldSeparatorValue != null) {
					// add the separator to every sequence field under this node
					for (String seq : sequenceFields)
					{
						if (seq.startsWith(plainPath)) 
							addToSequence(seq, sequenceFieldSeparatorValue);
					}
				}
			}
			
			// if its a sequence field just add values instead 
			if (sequenceFields.contains(plainPath))
			{
				addToSequence(plainPath, value);
				return newNodePath; // no siblings/twins allowed for these
			}

			if (ordered)
			{
				// handle sibling and twin node ordering
				if (generateSiblingOrderSuffix && nodePath.getParentNodePath() != null)
				{
					// Get the last sibling index added for the parent node
					Integer lookupObj = lastSiblingIndexForChildren.get(nodePath.getParentNodePath().getSiblingSuffixedPath());
					
					// If there isn't one, create one and default to 1 as there's now exactly one of this node
					int siblingIndex = 0;
					if (lookupObj == null)
						siblingIndex = 1;
					else
						siblingIndex = lookupObj.intValue() + 1;
					
					// Update the sibling index count for this parent node
					lastSiblingIndexForChildren.put(nodePath.getParentNodePath().getSiblingSuffixedPath(), siblingIndex);

					// Get a NodePath with the sibling index suffix
					newNodePath = NodePath.addSiblingNodeSuffix(newNodePath, siblingIndex);
				}

				// handle twin node ordering
				if (generateTwinOrderSuffix)
				{
					// Get the last twin index added for the sibling node
					Integer lookupObj = lastTwinIndexForSiblings.get(newNodePath.getTwinSuffixedPath());

					// If there isn't one, create one and default to 1 as there's now exactly one of this node
					int twinIndex = 0;
					if (lookupObj == null)
						twinIndex = 1;
					else
						twinIndex = lookupObj.intValue()+1;

					// Update the twin index count for this node
					lastTwinIndexForSiblings.put(newNodePath.getTwinSuffixedPath(), twinIndex);

					// Get a NodePath with the twin suffix
					newNodePath = NodePath.addTwinNodeSuffix(newNodePath, twinIndex);
				}
			}

			if (value == null && skipNullFields)
				return newNodePath;

			if (nodesToMap != null && !nodesToMap.contains(plainPath)) {
				if (debugEnabled) log.debug("addField: not adding filtered node to event: " + newNodePath.getTwinSuffixedPath());
				return newNodePath;
			}
			
			// add with twin suffix
			if (generateTwinOrderSuffix)
				addToNormalisedEvent(newNodePath.getTwinSuffixedPath(), value);

			// add with sibling suffix
			if (generateSiblingOrderSuffix)
				addToNormalisedEvent(newNodePath.getSiblingSuffixedPath(), value);
			
			return newNodePath;
		}
		
		
		protected void addToNormalisedEvent(String nodePath, String value)
		{
			flattenedXMLMap.put(nodePath, value);

			if (eventKeys != null) eventKeys.add(nodePath);
		
		}
	
		protected void addToSequence(String origSeq, String value)
		{
			List<String> valueList = seqMap.get(origSeq);
			if (valueList == null) {
				valueList = new ArrayList<String>();
				seqMap.put(origSeq, valueList);
			}
			valueList.add(value);
		}
		
		private static String getParseExceptionString(XMLStreamException e)
		{
			Location loc = e.getLocation();

			String formatString = "{0} (at line {1}, column {2})";
			if (loc.getPublicId() != null || loc.getSystemId() != null)
				formatString += "; systemId=''{3}'', publicId=''{4}''";

			return MessageFormat.format(formatString, e.getMessage(), loc.getLineNumber(), loc.getColumnNumber(), loc.getSystemId(), loc.getPublicId()).trim();
		}
		
		private static String getAttributeFieldName(String name)
		{
			return NodePath.attributeIndicator.concat(name);
		}

		private static String getTextFieldName()
		{
			return NodePath.contentIndicator;
		}

		private static String getCDATAFieldName()
		{
			return NodePath.cdataIndicator;
		}

		private static class NodePath
		{
			private String plainPath;
			private String siblingSuffixedPath;
			private String twinSuffixedPath;
			private final NodePath parentPath;
			private final String nodeName;
			private final String nodeNamePlusSeparator;
			private final boolean trailingSeparator;
	
			public static final String nodeSeparator = "/";
			private static final String attributeIndicator = "@";
			private static final String contentIndicator = "text()";
			private static final String cdataIndicator = "CDATA()";
			
			public static NodePath createRootNode(String prefix)
			{
				return new NodePath(prefix);
			}
	
			public NodePath(NodePath parentPath, String nodeName, boolean trailingSeparator)
			{
				this.parentPath = parentPath;
				this.nodeName = nodeName;
				this.trailingSeparator = trailingSeparator;
				if (trailingSeparator)
					nodeNamePlusSeparator = nodeName.concat(nodeSeparator);
				else
					nodeNamePlusSeparator = nodeName;
			}
	
			private NodePath(NodePath baseNodePath, boolean trailingSeparatorOverride)
			{
				this.parentPath = baseNodePath.parentPath;
				this.nodeName = baseNodePath.nodeName;
				this.trailingSeparator = trailingSeparatorOverride;
				if (trailingSeparator == baseNodePath.trailingSeparator)
					this.nodeNamePlusSeparator = baseNodePath.nodeNamePlusSeparator;
				else if (trailingSeparator)
					nodeNamePlusSeparator = nodeName.concat(nodeSeparator);
				else
					nodeNamePlusSeparator = nodeName;
				
				plainPath = baseNodePath.plainPath;
				siblingSuffixedPath = baseNodePath.siblingSuffixedPath;
				twinSuffixedPath = baseNodePath.twinSuffixedPath;
				// Copies only the paths the base has already computed; the others are built lazily.
			}
			
			private NodePath(String nodeName)
			{
				this.parentPath = null;
				this.nodeName = null;
				this.nodeNamePlusSeparator = null;
				this.trailingSeparator = false;
				this.plainPath = nodeName;
				this.siblingSuffixedPath = nodeName;
				this.twinSuffixedPath = nodeName;
			}
	
			public static NodePath addSiblingNodeSuffix(NodePath nodePathBase, int siblingIndex)
			{
				if (siblingIndex <= 0)
					return nodePathBase;
				
				NodePath result = new NodePath(nodePathBase, nodePathBase.trailingSeparator);
				result.siblingSuffixedPath = (new StringBuilder(nodePathBase.parentPath.getSiblingSuffixedPath().length() + 30))
						.append(nodePathBase.parentPath.getSiblingSuffixedPath())
						.append(nodePathBase.nodeName)
						.append("#").append(siblingIndex)
						.append(nodePathBase.trailingSeparator ? nodeSeparator : "")
						.toString();
				return result;
			}
	
			public static NodePath addTwinNodeSuffix(NodePath nodePathBase, int twinIndex)
			{
				if (twinIndex <= 1)
					return nodePathBase;
				
				NodePath result = new NodePath(nodePathBase, nodePathBase.trailingSeparator);
				result.twinSuffixedPath = (new StringBuilder(nodePathBase.parentPath.getTwinSuffixedPath().length() + 30))
						.append(nodePathBase.parentPath.getTwinSuffixedPath())
						.append(nodePathBase.nodeName)
						.append('[').append(twinIndex).append(']')
						.append(nodePathBase.trailingSeparator ? nodeSeparator : "")
						.toString();
				return result;
			}
			
			public static NodePath addTrailingSeparator(NodePath nodePathBase)
			{
				if (nodePathBase.trailingSeparator)
					return nodePathBase;
				
				NodePath result = new NodePath(nodePathBase, true);
				if (result.plainPath != null)
					result.plainPath = result.plainPath.concat(nodeSeparator);
				if (result.twinSuffixedPath != null)
					result.twinSuffixedPath = result.twinSuffixedPath.concat(nodeSeparator);
				if (result.siblingSuffixedPath != null)
					result.siblingSuffixedPath = result.siblingSuffixedPath.concat(nodeSeparator);
				return result;
			}
			
			public final String getPlainPath()
			{
				if (plainPath == null)
					plainPath = parentPath.getPlainPath().concat(nodeNamePlusSeparator);
				return plainPath;
			}
			
			public final String getSiblingSuffixedPath()
			{
				if (siblingSuffixedPath == null)
					siblingSuffixedPath = parentPath.getSiblingSuffixedPath().concat(nodeNamePlusSeparator);
				return siblingSuffixedPath;
			}
	
			public final String getTwinSuffixedPath()
			{
				if (twinSuffixedPath == null)
					twinSuffixedPath = parentPath.getTwinSuffixedPath().concat(nodeNamePlusSeparator);
				return twinSuffixedPath;
			}
	
			public NodePath getParentNodePath()
			{
				return parentPath;
			}
		}
	}
