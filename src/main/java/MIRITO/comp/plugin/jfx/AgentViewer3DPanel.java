/*
 * Shows 3-D agents as spheres in one group placed in the inherited world. The caller hands in
 * births, deaths and the current agent data, then calls render. render copies these, then on the
 * JavaFX thread adds births, removes deaths and moves each agent, either at once or through a
 * Timeline. initFX must run first, since it creates the sphere group.
 */
package MIRITO.comp.plugin.jfx;

import MIRITO.Clock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.StringExpression;
import javafx.scene.Group;
import javafx.util.Duration;

/** @exclude
 * Panel representing 3-dimensional grid of 3-dimensional agents as colored spheres.
 */
public class AgentViewer3DPanel extends ThreeDPane {
	
	/**
	 * Lowest allowed render duration; a null or negative duration becomes 0, which updates agents
	 * with no animation.
	 */
	private final Integer DEFDURATION = 0;

    private Group spheres; // group of spheres
    private ColorPair[] colors;
    
    private Collection<AgentRec3D> births;
    private Collection<Integer> deaths;
	private Collection<AgentRec3D> myData;
	private HashMap<Integer,AgentRec> idToAgent = new HashMap<>();
	
	public AgentViewer3DPanel(StringExpression qname, int rows, int cols, int planes,
			int unit, int width, int height, int duration, boolean images,
			String[] gradient, Double[] grad_positions, String caption, int seqNo, int levNo) {
		
		// The drawing area is unit * cols wide and unit * rows high; the width, height, duration
		// and images arguments are not passed on.
		super(qname, caption, rows, cols, planes, unit, unit * cols, unit * rows, seqNo, levNo);  
		colors = stringToColor(grad_positions, gradient);
		Platform.setImplicitExit(false); // do not exit system when agent viewer panel is closed
	}

	@Override
	public void initFX() {
		Synch synch = new Synch(() -> {
			// The group is created before the base initFX so it exists when it is added to the
			// world.
			spheres = new Group();
			super.initFX();
			world.getChildren().add(spheres);
		});
		synch.schedule();
	}
	
	@Override
	void init() {
		spheres.getChildren().clear();    
		idToAgent.clear();
	}
	
    public void reset()  { 
		new Synch(() -> { init();  }).schedule();
    }
    
	@Override
	public ColorPair[] getAColors() { return colors;}

	@Override
	public Map<Integer,AgentRec> getIdToAgent() { return idToAgent; }
	
	@Override
	public Group getCircles() { return spheres; }

	public void addBirthsDeaths(Collection<AgentRec3D> births, Collection<Integer> deaths) {
    	
    	this.births = births; this.deaths = deaths; 
    	// New agents are registered in the id map at once, before render draws them.
    	for (AgentRec3D rec: births) idToAgent.put(rec.id, rec);
	}

	
    public void resetData() { 
    	// for values interpolated within a run
		Synch synch = new Synch(new Runnable() {
			@Override
			public void run() { populate3D(myData); }
			
		});
		synch.schedule();
		myData.clear(); 
    }
    
    public void render(Integer duration) {
        
        Integer dur = duration == null ? DEFDURATION 
        	: Math.max(duration, DEFDURATION);  
            
    	// Snapshots are taken because myData is cleared right after scheduling and the next
    	// addBirthsDeaths replaces births and deaths.
    	ArrayList<AgentRec3D> data = new ArrayList<>(myData);
        
    	ArrayList<AgentRec3D> births = new ArrayList<AgentRec3D>(this.births);
    	ArrayList<Integer> deaths = new ArrayList<Integer> (this.deaths);
		
    	Clock.scheduleFX ( () -> {
	        populate3D(births);
	        kill(deaths);
    		
	        if (dur == 0) {
	        	for (AgentRec3D a: data) a.update0();       	
	        	return;
	        } 
	        	
	        Timeline timeline = new Timeline ();  
	        // A keyframe at time zero gives the timeline its start, and each agent then adds its
	        // own frames over dur.
	        timeline.getKeyFrames().add(new KeyFrame (Duration.ZERO, new KeyValue[0]) );
	       
	        for (AgentRec3D a: data) a.update (timeline, dur);   	               
	        timeline.play(); 
    	});
    	   
    	myData.clear();
    }
    
	public void updateData(Collection<AgentRec3D> myData) { this.myData = myData; }

	@Override
	protected boolean isUseCell() { return false; }

	@Override
	protected boolean isUseAgent() { return false; }
}
