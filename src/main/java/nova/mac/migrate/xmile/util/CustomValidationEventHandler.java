package nova.mac.migrate.xmile.util;

import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;

/**
 * Event handler that logs each validation message and tolerates only messages mentioning an
 * unexpected element.
 */
public class CustomValidationEventHandler implements ValidationEventHandler {

	/**
	 * Based on the ValidationEvent information, this callback method decides if
	 * unmarshalling should continue.
	 */
	@Override
	public boolean handleEvent(ValidationEvent event) {
		// dump out event diagnostic information
		System.out.println("Event Info: " + event.getMessage());

		// continue past unexpected elements
		if (event.getMessage().toLowerCase().contains("unexpected element")) {
			// Returning true tells JAXB to keep unmarshalling, so elements the schema classes do
			// not map are skipped rather than ending the read.
			return true;
		}

		// Any other event returns false, which makes JAXB stop and throw from unmarshal.
		return false;
	}

}
