package nova.migrate.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A SAX2 Filter that puts every element into a default XML namespace.
 */
public final class DefaultNamespaceFilter extends XMLFilterImpl {

	/**
	 * Namespace URI given to every element
	 */
	private String namespaceUri;
	
	/**
	 * whether to add the namespace
	 */
	private boolean addNamespace;
	
	/**
	 * keeps track of whether the namespace mapping was already emitted
	 */
	private boolean namespaceEmitted = false;
	
	/**
	 * Constructor
	 * 
	 * @param namespaceUri namespace URI to add to the document
	 * @param addNamespace whether to add the namespace
	 */
	public DefaultNamespaceFilter(String namespaceUri, boolean addNamespace) {
		// With the flag off the URI is forced to the empty string, so elements are put into no
		// namespace.
		if (addNamespace)
			this.namespaceUri = namespaceUri;
		else
			this.namespaceUri = "";
		this.addNamespace = addNamespace;
	}
	
    @Override
    public final void startDocument() throws SAXException
    {
        // The mapping must be announced after the downstream startDocument so handlers see it
        // before any element.
        super.startDocument();
        if(addNamespace)
        	emitPrefixMapping();
    }
	
	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		// The incoming URI is discarded; every element is re-emitted with the fixed namespace
		// while the local and qualified names stay the same.
		super.startElement(namespaceUri, localName, qName, attrs);
	}

	@Override
	public final void endElement(String uri, String localName, String qName) throws SAXException {
		// End tags must carry the same URI as their start tags or namespace-aware handlers would
		// mismatch them.
		super.endElement(namespaceUri, localName, qName);
	}

	@Override
	public final void startPrefixMapping(String prefix, String uri) throws SAXException {
        // Mappings declared in the document are swallowed and replaced by the single default
        // mapping, which is sent at most once.
        if(addNamespace)
        	emitPrefixMapping();
	}

    private void emitPrefixMapping() throws SAXException 
    {
        // The namespaceEmitted guard keeps startDocument and later startPrefixMapping calls from
        // sending the default mapping twice.
        if( addNamespace && !namespaceEmitted  )
        {
            super.startPrefixMapping("",namespaceUri);
            namespaceEmitted = true;
        }
    }
}
