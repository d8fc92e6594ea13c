/*
 * Reads one fixed XMILE file through JAXB, prints the document and passes it to ProjectConverter
 * under a fixed project name; the converted project is not kept. A JAXBException from context
 * creation or unmarshalling is printed, and the run ends there.
 */
package nova.migrate.xmile;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.helpers.DefaultValidationEventHandler;

import nova.migrate.xmile.schema.XmileDocument;

public final class XmileMigrator {

	private static void migrate() {
		try {
			File xmlFile = new File("Amalgamated_Industries1.xmile");
			JAXBContext jaxbContext = JAXBContext.newInstance(XmileDocument.class);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			// DefaultValidationEventHandler ends unmarshalling on an error or fatal event.
			unmarshaller.setEventHandler(new DefaultValidationEventHandler());

			XmileDocument xmileProject = (XmileDocument) unmarshaller.unmarshal(xmlFile);
			System.out.println(xmileProject);

			ProjectConverter converter = new ProjectConverter(xmileProject, "lynxshare");
			converter.convert();

		} catch (JAXBException error) {
			error.printStackTrace();
		}
	}

}
