/*
 * Makes a code editor act as a line console. Pressing Enter queues the text typed since the
 * editor's mark, and takeInput blocks on this object's monitor until a line is queued. Shortcut-P
 * and shortcut-N step through a newest-first history of entered lines. print appends output and
 * moves the mark to the end, so the next input starts after it.
 */
package nova.bbox;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedDeque;

import javafx.application.Platform;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.helpers.DefaultValidationEventHandler;

import nova.mac.migrate.xmile.jaxb.Xmile;
import nova.mac.migrate.xmile.XMILEtoProject;
import nova.view.util.codemirror.CodeEditor;

public class BBConsole {

	public enum Dir {
		UP, DOWN
	};

	/**
	 * Cap on stored history; a new entry beyond it drops the oldest.
	 */
	static private int maxHistorySize = 50;

	private BlackBoxController controller;
	private CodeEditor editor;
	/**
	 * Index of the next entry shortcut-P would show.
	 */
	private int historyIndex;
	/**
	 * Last browsing direction; when it flips, the index moves one extra step so the line just
	 * shown is not repeated.
	 */
	private Dir historyDir;
	private ArrayList<String> history;
	private ConcurrentLinkedDeque<String> pendingInput;
	
	public BBConsole( CodeEditor editor, BlackBoxController controller ) {
		historyIndex = 0;
		historyDir = Dir.UP;
		history = new ArrayList<String>();
		pendingInput = new ConcurrentLinkedDeque<String>();
		this.controller = controller;
		this.editor = editor;
		editor.addKeyListener(KeyEvent.KEY_PRESSED, event -> handleKeyPressed( event ) );
	}	

	public BBConsole() {
	}
	
	public final synchronized String takeInput() {
		
		// Waiting in a loop guards against spurious wakeups; an interrupt is printed and waiting
		// resumes.
		while ( pendingInput.isEmpty() ) {
			try { 
				wait(); 
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}	
		}
		
		// The loop above only exits once the queue holds a line, so remove cannot fail here.
		return pendingInput.remove();
	}
	
	private synchronized void handleKeyPressed( KeyEvent event ) {
		
		String input;
		
		if ( event.isShortcutDown() 
				&& (event.getCode() == KeyCode.P || event.getCode() == KeyCode.N)) {
			if ( event.getCode() == KeyCode.N ) {
				// Example: after P, P (index 2, UP), N sets index 1, DOWN, then shows history[0].
				if ( historyDir == Dir.UP ) {
					historyIndex--;
					historyDir = Dir.DOWN;
				}
				if ( historyIndex <= 0 ) {
					return;
				} else {
					input = history.get( --historyIndex );
				}
			} else {
				if ( historyDir == Dir.DOWN ) {
					historyIndex++;
					historyDir = Dir.UP;
				}
				if ( historyIndex >= history.size() ) {
					return;
				} else {
					input = history.get( historyIndex++ );
				}
			}
			editor.cut();
			editor.append( input );
			event.consume();
			return;
		} 
			
		if ( event.getCode() == KeyCode.ENTER ) {
			// Text counts as input only when the mark lies before the caret.
			if ( editor.getMark().preceeds( editor.getDot() ) ) {
				input = editor.getCode( editor.getMark(), editor.getDot() ).trim();
				// A blank line returns without consuming the event, so the editor inserts an
				// ordinary newline.
				if ( !input.isEmpty() ) {
					addToHistory( input );
					pendingInput.offer( input );
					// Wakes one thread blocked in takeInput, which shares this monitor.
					notify();
				} else {
					// just newline
					return;
				}
			}
			editor.setMark(editor.getDot());
			event.consume();
		}
				
	}
	
	private void addToHistory(String input) {
		// Only a repeat of the newest entry is skipped; any add resets browsing to the newest
		// line.
		if ( history.size() == 0 ) {
			history.add( 0, input );
		} else if ( !history.get( 0 ).equals( input ) ){
			history.add( 0, input );
			if ( history.size() > maxHistorySize ) {
				history.remove( history.size() - 1);
			}
		} else {
			// don't add doubles
		}
		historyIndex = 0;
		historyDir = Dir.UP;
	}

	// Appends output on the FX application thread
	public final synchronized void print( String output ) {
		
		// Lets print be called from any thread.
		Platform.runLater( () -> {
			editor.append( output );
			editor.setMark( editor.getDot() );			
		});
		
	}

	// Loads a sample XMILE model and converts it
	private static void loadXmileModel() {
		try {
			File file = new File( "Amalgamated_Industries1.xmile" );
			JAXBContext context = JAXBContext.newInstance( Xmile.class );
			Unmarshaller unmarshaller = context.createUnmarshaller();
			// The default handler stops unmarshalling on validation errors.
			unmarshaller.setEventHandler( new DefaultValidationEventHandler() );
			Xmile document = (Xmile) unmarshaller.unmarshal( file );
			System.out.println( document );
			XMILEtoProject converter = new XMILEtoProject( document, "lynxshare" );
			converter.build();
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}

}
