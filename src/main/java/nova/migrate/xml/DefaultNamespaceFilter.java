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
	private String prefix;
	
	/**
	 * whether to add the namespace
	 */
	private boolean addPrefix;
	
	/**
	 * keeps track of whether the namespace mapping was already emitted
	 */
	private boolean prefixEmitted = false;
	
	/**
	 * Constructor
	 * 
	 * @param prefix namespace URI to add to the document
	 * @param addPrefix whether to add the namespace
	 */
	private DefaultNamespaceFilter(String prefix, boolean addPrefix) {
		// With the flag off the URI is forced to the empty string, so elements are put into no
		// namespace.
		if (addPrefix)
			this.prefix = prefix;
		else
			this.prefix = "";
		this.addPrefix = addPrefix;
	}
	
    @Override
    public final void startDocument() throws SAXException
    {
        // The mapping must be announced after the downstream startDocument so handlers see it
        // before any element.
        super.startDocument();
        if(addPrefix)
        	emitPrefixMapping();
    }
	
	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		// The incoming URI is discarded; every element is re-emitted with the fixed namespace
		// while the local and qualified names stay the same.
		super.startElement(prefix, localName, qName, attrs);
	}

	@Override
	public final void endElement(String uri, String localName, String qName) throws SAXException {
		// End tags must carry the same URI as their start tags or namespace-aware handlers would
		// mismatch them.
		super.endElement(prefix, localName, qName);
	}

	@Override
	public final void startPrefixMapping(String prefix, String uri) throws SAXException {
        // Mappings declared in the document are swallowed and replaced by the single default
        // mapping, which is sent at most once.
        if(addPrefix)
        	emitPrefixMapping();
	}

    private void emitPrefixMapping() throws SAXException 
    {
        // The prefixEmitted guard keeps startDocument and later startPrefixMapping calls from
        // sending the default mapping twice.
        if( addPrefix && !prefixEmitted  )
        {
            super.startPrefixMapping("",prefix);
            prefixEmitted = true;
        }
    }
}
