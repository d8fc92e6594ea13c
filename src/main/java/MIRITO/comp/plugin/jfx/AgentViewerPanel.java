package MIRITO.comp.plugin.jfx;

import MIRITO.Clock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.StringExpression;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/** @exclude
 * Panel representing a 2-dimensional grid of agents.
 */
public class AgentViewerPanel extends AgentCellNetPane {

	private final Integer DEFDURATION = 0;
    /**
     * Inset, in pixels, applied on every side of the panel.
     */
    private final Integer PAD = 2; 
    
    private Group circles; // group of circles 
    private Color fill;  
    private ColorPair[] colors;
    
    private Collection<AgentRec> births;
    private Collection<Integer> deaths;
    
	private Collection<AgentRec> myData;

	private HashMap<Integer,AgentRec> idToAgent = new HashMap<>();
	
	/**
	 * Construct agent viewer panel.
	 * 
	 * @param qname Qualified name of the panel
	 * @param rows Number of rows
	 * @param cols Number of columns
	 * @param unit Size of a grid cell in pixels
	 * @param width Requested width; not used
	 * @param height Requested height; not used
	 * @param duration Animation duration; not used
	 * @param images Whether images are requested; not used
	 * @param fill Background fill color; beige if null
	 * @param gradient List of gradient of fill colors by name
	 * @param grad_positions Positions of fill colors in gradient
	 * @param caption Caption passed to the base panel
	 * @param seqNo Ordinal position in display plane
	 * @param levNo Level number on display plane
	 */
	public AgentViewerPanel(StringExpression qname, int rows, int cols, int unit,
			int width, int height, int duration, boolean images,
			String fill,
			String[] gradient, Double[] grad_positions, String caption, int seqNo, int levNo) {
		
		// The drawing area is cols * unit wide and rows * unit high.
		super(qname, caption, rows, cols, unit, cols * unit, rows * unit, seqNo, levNo);  
		
		colors = stringToColor(grad_positions, gradient);
		// A null fill gives beige. Otherwise the string is parsed by Color.web.
		this.fill = fill == null ? Color.BEIGE : Color.web(fill);
		Platform.setImplicitExit(false); // do not exit system when agent viewer panel is closed
	}

	/**
	 * Instantiate Agent JavaFX objects.
	 */
	@Override
	public void initFX() {
		Synch synch = new Synch(() -> { 
            Pane bkr = new Pane();
            bkr.setMaxSize(width, height);
            bkr.setMinSize(width, height);
            // Color channels in 0.0–1.0 are scaled to 0–255 for the CSS style, e.g. 1.0 becomes
            // 255. Alpha is always written as 1.0, so any fill opacity is dropped.
            String rgb = String.format("%d, %d, %d",
                    (int) (fill.getRed() * 255),
                    (int) (fill.getGreen() * 255),
                    (int) (fill.getBlue() * 255));
            bkr.setStyle(String.format("-fx-background-color: rgba(%s, 1.0);",rgb));            
            // Clipping to width × height hides circles that lie outside the grid area.
            Rectangle clip = new Rectangle();
            clip.setWidth(width);
            clip.setHeight(height);
            bkr.setClip(clip);
            circles = new Group();
            bkr.getChildren().add(circles);
    
            setStyle("-fx-effect: innershadow(three-pass-box, gray, 8, 0.5, 1, 1);");
            setPadding(new Insets(PAD, PAD, PAD, PAD));
    
            // A caption adds 30 pixels of height for the label above the grid.
            if (caption != null) {
                setMaxSize(width, height + 30);
                BorderPane bp = new BorderPane();
                bp.setMaxSize(width, height + 30);
                StackPane stk = new StackPane();   
                stk.setMaxSize(width, height);
                stk.getChildren().add(bkr);
                Label label = new Label(caption);
                label.setPadding(new Insets(0, 0, 3, 0));
                bp.setTop(label);
                bp.setCenter(stk);
                getChildren().add(bp);
            } else {
                setMaxSize(width, height);
                getChildren().add(bkr);
            }
        });
		synch.schedule();
	}

	/**
	 * Clear all agents.
	 */
	private void init() {
		circles.getChildren().clear();    
		idToAgent.clear();
	}
	
	/**
	 * Reset panel to null state.
	 */
    public void reset()  { 
		new Synch(() -> { init();  }).schedule();
    }
    
	@Override
	public ColorPair[] getAColors() { return colors;}

	@Override
	public Map<Integer,AgentRec> getIdToAgent() { return idToAgent; }
	
	@Override
	public Group getCircles() { return circles;}

	/**
	 * Births are registered in idToAgent right away, while their circles are created only when
	 * render runs on the FX thread.
	 */
	public void addBirthsDeaths(Collection<AgentRec> births, Collection<Integer> deaths) {
    	
    	this.births = births; this.deaths = deaths; 
    	for (AgentRec rec: births) idToAgent.put(rec.id, rec); 
	}

	
    public void resetData() { 
    	// for values interpolated within a run
    	ArrayList<AgentRec> data = new ArrayList<>(myData);
		Clock.scheduleFX(() -> populate(data));
		myData.clear(); 
    }
    
    /**
     * Births are drawn first and deaths removed next. Then, with a zero duration, every agent is
     * updated instantly; otherwise each adds its animation to one Timeline that plays over dur.
     */
    public void render(final Integer duration) {
    	
        Integer dur = duration == null ? DEFDURATION 
        	: Math.max(duration, DEFDURATION);  
    	// These copies isolate the FX task from the clear below and from later addBirthsDeaths
    	// calls.
    	ArrayList<AgentRec> data = new ArrayList<>(myData);
    	
    	ArrayList<AgentRec> births = new ArrayList<AgentRec>(this.births);
    	ArrayList<Integer> deaths = new ArrayList<Integer> (this.deaths);

		Clock.scheduleFX( () -> {  
	        populate(births);
	        kill(deaths);
	        if (dur == 0) {
	        	for (AgentRec a: data) a.update0();       	
	        	return;
	        }
	        	
	        Timeline timeline = new Timeline ();  
	      
	        for (AgentRec a: data) a.update (timeline, dur);   	               
	        timeline.play(); 
    	});
    	
    	myData.clear();
    }
    
	public void updateData(Collection<AgentRec> myData) { this.myData = myData; }

	@Override
	protected boolean isUseCell() { return false; }

	@Override
	protected boolean isUseAgent() { return false; }

}
