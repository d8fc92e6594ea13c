package nova.migrate.xml;

import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;

/**
 * A javax.xml.bind.ValidationEventHandler that prints every validation event
 * and lets processing continue on "unexpected element" errors.
 */

public final class UnexpectedElementHandler implements
		ValidationEventHandler {

	@Override
	public final boolean handleEvent(ValidationEvent event) {
        // Every event is printed, including those that are later rejected, so the console shows
        // the full validation trail.
        System.out.println("Event Info: " + event.getMessage());
        String msg = event.getMessage();
        // Matching is case-insensitive; returning true tells JAXB to keep unmarshalling, false
        // aborts it.
        if (msg.toLowerCase().contains("unexpected element")) 
        	//intercept "unexpected element" errors and continue
        	return true;
        else
        	return false;
	}
}
