/*
 * Reads a fixed XMILE file from the working directory with JAXB, prints the unmarshalled document,
 * and runs it through XMILEtoProject, discarding the resulting project.
 */
package nova.mac.migrate.xmile;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.helpers.DefaultValidationEventHandler;

import nova.mac.migrate.xmile.jaxb.Xmile;

public class Main {
	public static void main (String argv[]) {
		try {
			File file = new File("Amalgamated_Industries1.xmile");
		    JAXBContext jaxbContext = JAXBContext.newInstance(Xmile.class);
		    
		    Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		    // With the default handler, unmarshalling stops at the first error-level validation
		    // event.
		    jaxbUnmarshaller.setEventHandler(new DefaultValidationEventHandler());
		 
		    Xmile project = (Xmile) jaxbUnmarshaller.unmarshal(file);
		    System.out.println(project);
		    XMILEtoProject converter = new XMILEtoProject(project, "lynxshare"); 
		    converter.build();
		  } catch (JAXBException e) {
			  e.printStackTrace();
		  }
	}
}
