/**
 * Builds the EventNode tree from the tags an XmlParser has read.
 */
final class EventBuilder {

    /**
     * With document true, returns a node without attributes whose children are the top-level
     * elements from the parser's position to the end of the document; otherwise returns the element
     * whose start tag the parser returned last, with its children up to its end tag.
     */
    EventNode build(XmlParser parser, boolean document) {
        // The document node has empty attribute arrays, so value() gives null for every name.
        EventNode node = document ? new EventNode(new String[0], new String[0])
                : new EventNode(parser.attributeNames, parser.attributeValues);
        // Each start tag is read as a child with its own subtree. The loop ends at the first event
        // that is not a start tag: at the top that is the end of the document, otherwise this
        // element's end tag.
        while (parser.next() == XmlParser.START_TAG) {
            node.children.addElement(build(parser, false));
        }
        return node;
    }
}
