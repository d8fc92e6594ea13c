/*
 * Models one simulated agent that lives inside an AgentVector and moves through a continuous,
 * discrete, hexagonal or network world. Script-facing primitives such as go, moveTo, moveHex,
 * headTo and netMove never touch the current position. They write pending next* fields, and
 * postProcess commits those to position, heading and speed, snapping to cell centres when the
 * vector is discrete and mirroring the result into the script-visible location object. reset needs
 * the vector set by setAgentVector first, because it reads the vector and world to place and
 * register the agent. Output pin values are cached and re-registered with the vector whenever the
 * scope holds a different object.
 */
package MIRITO.comp;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.comp.plugin.PL_AgentViewerX;
import MIRITO.comp.util.AgentCarrier;
import MIRITO.comp.util.Controller;
import MIRITO.comp.util.ValueProvider;
import MIRITO.util.JNSTools;
import MIRITO.util.PVector;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Script scope, outpins and the per-step iterate/postProcess cycle come from Capsule; this class
 * layers position, heading and movement state on top.
 */
public class Agent extends Capsule {
	// AGENT PRIMITIVE FUNCTIONS
	public final static String X = "position.x";
	public final static String Y = "position.y";
	/**
	 * Key under which the agent's location is registered with its vector, on reset and after every
	 * move.
	 */
	public final static String locname = AgentVector.locname;
	/**
	 * Names handed to savePrimops in the constructor.
	 */
	public final static String[] primops = { "GO", "GO_BOUNCE","MOVE", "MOVETO", "MOVEPLUS",
			"HEADTO", "HEADPLUS", "HEADAT", "LOCATION", "RADIUS", "CUR_X", "CUR_Y", "CUR_Z", "CUR_SPEED",
			"CUR_HEADING", "CREATE", "KILL", "MOVEPLUS_REFLECT", "MYCELL",
			"AGENT_COUNT","AGENTCOUNT", "AGENTBLOCK", "INBOUNDS", 
			"RANDOM_MOVE", "HEX_RANDOM_MOVE", "CELL", "CELL_COORDS", "HEXAGENTBLOCK", "HEXNEIGHBORS","LWRAP",
			"AGE", "MYAGE", "AGENTS_AT", "AGENT_VALUE", "SET_HEADING","AGENTS","CELL_VALUE","NEAREST_NEIGHBOR","NEIGHBORS",
			"SOME_AGENT","ALL_AGENTS","NO_AGENTS","SOME_NEIGHBOR","ALL_NEIGHBORS","NO_NEIGHBORS","COUNT_AGENTS","HEXMOVE",
			"NODE","NODES","DISPLAY","DISPLAY_COLORIN","BOUNCE","MYNODE","NODE_NEIGHBORS","NETMOVE","NODECOUNT","AGENT","AGENT_IDS",
			"COLLISIONS","DISPLAY_VALUE"
			
	};
	public Simulator spawner = null; // if present
	private int id;
	private int rows, cols, planes;
	private AgentVector agentvector; // reference to parent
	private Simulator.AgentWorld agentworld; // hash= cells; agents= net

	/**
	 * Last value seen for each output pin; postProcess compares against it to decide which pins to
	 * re-register with the vector.
	 */
	private HashMap<String,Object> outPinData = new HashMap<>();
	private AgentCarrier myCarrier = null;
	public PVector position = new PVector(0.0, 0.0, 0.0);

	/**
	 * Starting values, kept across resets; when fixed is set, reset reuses them instead of
	 * re-reading the script.
	 */
	Double _init_x_ = 0.0;
	Double _init_y_ = 0.0;
	Double _init_z_ = 0.0;
	Double _init_speed_ = 1.0;
	Double _init_theta_ = 0.0;
	Double _init_phi_ = 0.0;
	HexDir _hinit_theta_= HexDir.NE;
	/**
	 * Starting node id, used only when the world is a NetWorld.
	 */
	Double _init_node_=0.0;
	// these may be overridden by the environment...
	Integer _id_ = 0;
	/**
	 * Null means no radius is cached yet; reset clears it again.
	 */
	Double _radius_ = null;
	Double _speed_ = 1.0;
	Double _theta_ = 0.0;
	Double _phi_ = 0.0;
	HexDir _htheta_ = HexDir.NE;
	/**
	 * Pending values written by the movement primitives and committed in postProcess; setLocation
	 * resyncs them to the current place, so an agent that issues no move stays where it is.
	 */
	private Double nextX = null;
	private Double nextY = null;
	private Double nextZ = null;
	private Double nextSpeed = null;
	private Double nextTheta = null;
	private Double nextPhi = null;
	/**
	 * Applied to _id_ only when movedFlag is set, in a network world.
	 */
	private Integer nextNode = null;
	
	/**
	 * While set, iterate and postProcess return at once; clean clears it.
	 */
	boolean zombie = false;
	boolean newbie = false;
	private boolean fresh = true;
	/**
	 * True when the last moveTo had to wrap a coordinate; iterate clears it each step.
	 */
	private boolean wrapped = false;
	/**
	 * Set by any move so postProcess re-registers the location once, then clears it.
	 */
	private boolean movedFlag = false;
	private Double birth = 0.0;
	private String base;
	private HexDir nextHTheta;
	/**
	 * When true, reset places the agent from the stored _init_ values and leaves them unchanged.
	 */
	private boolean fixed=false;
	/**
	 * Script-visible mirror of position, heading and speed, refreshed by setLocation.
	 */
	public JSObject location = Engine.newObject();
	/**
	 * Snapshot of the outpin keys, taken once so reset and postProcess walk the same set in the
	 * same order.
	 */
	private String[] outDataNames;
	

	public Agent(String nameHint, List<CompProto> myCompSet, int id, Map<String, Object> properties,
			Map<String, Object> methods, Map<String, Object> locals, Controller myEController,
			EnumMap<CompProto.CompType, Integer> counts) throws ScriptException {

		// The full name is the hint plus "_" plus the id, e.g. "wolf_3"; base keeps the bare hint.
		super(nameHint + "_" + id, myCompSet, properties, methods, locals, myEController, counts, nameHint);
		init(id);
		base = nameHint;
		outDataNames = new String[outpins.keySet().size()];
		int z = 0;
		for (String outpin : outpins.keySet()) {
			outDataNames[z++] = outpin;
		}

		saveProps("location", location, "agentvector", agentvector, "type", nameHint, "base", nameHint);
		savePrimops(primops);
	}

	/**
	 * Can be called again to renumber an agent: rename rewrites the name suffix and myId is
	 * re-saved.
	 */
	public void init(Integer id) {
		this.id = id;
		rename();
		saveProps("myId", id);
	}

	/**
	 * Clears the cached pin data and radius, places the agent, registers its location, houses it
	 * in the world if there is one, then captures and registers each output pin's current scope
	 * value.
	 */
	public void reset(Clock clock) throws ScriptException {
		super.reset(clock);
		swapIn();
		outPinData.clear();
		setBirth(clock.current);
		wrapped = false;
		_radius_ = null; // assume none
		initializeLocation();
		agentvector.register(locname, this);
		if (agentworld != null) {
			agentworld.houseAgent(this);
		}
		for (int i = 0; i < outDataNames.length; i++) {
			String key = outDataNames[i];
			outPinData.put(key, scope.get(key));
			agentvector.register(key, this);
		}

		// Each reset gives the script an empty cache object.
		scope.put("cache", Engine.newObject()); // fresh cache each time...
		swapOut();
	}

	public void iterate() throws ScriptException {
		if (zombie)
			return;
		wrapped = false;
		super.iterate();
	}

	/**
	 * Commits this step's pending movement. Reads of position during the step therefore see the
	 * values from before the step.
	 */
	public void postProcess(double dt) throws ScriptException {
		if (zombie)
			return;
		super.postProcess(dt);
		swapIn();
		// In a network world only the node id changes, and only if netMove was called.
		if (isNodeWorld()) {
			if(movedFlag) {
				_id_ = nextNode;
			}
		}
		else {
			position.x = nextX;
			position.y = nextY;
			position.z = nextZ;
			_speed_ = nextSpeed;
			if (isHex()) {
				_htheta_ = nextHTheta;
			} else {
				_theta_ = nextTheta;
				_phi_ = nextPhi;
			}
			// Snaps to the cell centre, e.g. 3.7 becomes 3.5 and -0.2 becomes -0.5.
			if (agentvector.discrete) {
				position.x = Math.floor(position.x) + .5;
				position.y = Math.floor(position.y) + .5;
				position.z = Math.floor(position.z) + .5;
			}
			if (isHex()) {
				setLocation(position.x, position.y,_htheta_);
			}
			else {
				setLocation(position.x, position.y,position.z,_theta_,_phi_,_speed_);
			}	
		}
		if(movedFlag) {
			agentvector.register(locname,this);
			movedFlag = false;
		}
		for (String key : outDataNames) {
			// Compares by reference, so a new object with an equal value also causes
			// re-registration.
			if(outPinData.get(key)!=scope.get(key)) {
				outPinData.put(key, scope.get(key));  // update to other than current value
				agentvector.register(key, this);      // update in vector
			}
		}
		swapOut();
	}

	// radius may be adjusted while simulating so
	// hold off on assigning till requested
	public Double getRadius() {
		// A radius cached from the viewer is returned without looking at Display again.
		if (_radius_ != null) {
			return _radius_;
		}
		// The Display radius is read on every call and never cached, so scripts can change it
		// during a run.
		try {
			Map<String, Object> display = (Map<String, Object>) scope.get("Display");
			Number n = (Number) display.get("radius");
			return n.doubleValue();
		} catch (Exception e) {
			PL_AgentViewerX avx = agentvector.getDisplay();
			if (avx == null)
				return 1.0;
			_radius_ = avx.getRadius();
			return _radius_;
		}
	}

	/**
	 * Returns a JS array with the ids of every other agent in the vector whose circle overlaps
	 * this one's, using the committed positions.
	 */
	public Object collidingWith() {
		ArrayList<Integer> coll = new ArrayList<>();
		double mx = getX();
		double my = getY();
		double mr = getRadius();
		for (Agent ap : agentvector.vector.values()) {
			if ((ap.id != id)) {
				double hx = ap.getX();
				double hy = ap.getY();
				double hr = ap.getRadius();
				// Squared distance is compared with the squared radius sum: agents at (0,0) and
				// (1.5,0), both of radius 1, give 2.25 <= 4, so they collide.
				if (((mx - hx) * (mx - hx)) + ((my - hy) * (my - hy)) <= ((mr + hr) * (mr + hr))) {
					coll.add(ap.id);
				}
			}
		}
		return JNSTools.javaToJSArray(coll.toArray(new Integer[0]));
	}

	public boolean isNodeWorld() {
		if((agentworld!=null && agentworld instanceof NetWorld)){
			return true;
		}
		return false;
	}

	/**
	 * The copied dimensions bound the wrapping done in moveTo and moveHex.
	 */
	public void setAgentVector(AgentVector parent) {
		agentvector = parent;
		agentworld = parent.agentworld;
		rows = Integer.valueOf(parent.rows);
		cols = Integer.valueOf(parent.cols);
		planes = Integer.valueOf(parent.planes);
		setupQualifiedName(String.format("%s.%s", parent.name, name));
		saveProps("agentvector", agentvector, "simworld", agentworld, "rows", rows, "cols", cols, "planes", planes);
	}

	private void initializeLocation() throws ScriptException {
		if (isNodeWorld()) {
			// In a network world the starting node replaces any coordinate placement.
			_init_node_ = initMovement(scope.get("init_node"), this, _init_node_);
			_id_ = _init_node_.intValue();
			return;
		}
		Object init_motion = scope.get("init_motion");
		// Initial values are read from an init_motion object when the script provides one,
		// otherwise straight from the scope.
		Map<String, Object> motion_scope = init_motion == null ? scope : (Map<String, Object>) init_motion;
		// A non-fixed agent stores freshly evaluated values as its new initial values.
		if (!fixed) {
			position.x = _init_x_ = initMovement(motion_scope.get("init_x"), this, _init_x_);
			position.y = _init_y_ = initMovement(motion_scope.get("init_y"), this, _init_y_);
			position.z = _init_z_ = initMovement(motion_scope.get("init_z"), this, _init_z_);
			_speed_ = _init_speed_ = initMovement(motion_scope.get("init_speed"), this, _init_speed_);
		} else {
			position.x = initMovement(_init_x_, this, _init_x_);
			position.y = initMovement(_init_y_, this, _init_y_);
			position.z = initMovement(_init_z_, this, _init_z_);
			_speed_ = initMovement(_init_speed_, this, _init_speed_);
		}
		if (isHex()) {
			Object init_heading = scope.get("init_heading");
			// The heading is a direction name, upper-cased first, so "sw" becomes SW; an unknown
			// name makes valueOf throw IllegalArgumentException.
			_htheta_ = _hinit_theta_ = init_heading == null ? _hinit_theta_ : HexDir.valueOf(((String) init_heading).toUpperCase());
		} else {
			if (is3d()) {
				_theta_ = _init_theta_ = initMovement(motion_scope.get("init_heading_theta"), this, _init_theta_);
				_phi_ = _init_phi_ = initMovement(motion_scope.get("init_heading_phi"), this, _init_phi_);
			} else {
				_theta_ = _init_theta_ = initMovement(motion_scope.get("init_heading"), this, _init_theta_);
			}
		}
		if(isHex()) {
			// Hex worlds adjust the point onto the hex grid before any discrete snapping.
			double[] loc = agentvector.hexFix(position.x, position.y);
			position.x =loc[0];position.y=loc[1];
		}
		if (agentvector.discrete) {
			position.x = Math.floor(position.x) + .5;
			position.y = Math.floor(position.y) + .5;
			position.z = Math.floor(position.z) + .5;
		}
		// setLocation also resets the pending fields, so the first postProcess keeps this
		// placement unless a move is made.
		if (isHex()) {
			setLocation(position.x, position.y,_htheta_);
		}
		else {
			setLocation(position.x, position.y,position.z,_theta_,_phi_,_speed_);
		}
	}

	/**
	 * Turns an initial-value spec into a Double: null gives def, an undefined JS value gives 0.0,
	 * and any other unhandled type also gives 0.0.
	 */
	public Double initMovement(Object value, Map<String, Object> extraScope, Double def) throws ScriptException {
		if (value == null) {
			return def;
		}
		if ((value instanceof ScriptObjectMirror)) {
			ScriptObjectMirror js = (ScriptObjectMirror) value;
			if (ScriptObjectMirror.isUndefined(js)) {
				return 0.0;
			}
			if (js.isFunction()) {
				// A JS function is called with extraScope as its this, or the agent when
				// extraScope is null.
				Number v = (Number) js.call(extraScope != null ? extraScope : this);
				return v.doubleValue();
			}
		}
		if (value instanceof Number) {
			Number v = (Number) value;
			return v.doubleValue();
		}
		if (value instanceof String) {
			// A string is treated as a JS expression: "x*2" becomes function(){return x*2}, which
			// is evaluated and called with the agent as this.
			String s = String.format("function(){return %s}", value);
			JSObject o = (JSObject) Engine.eval(s);
			Number v = (Number) o.call(this);
			return v.doubleValue();
		}
		if (value instanceof ValueProvider) {
			ValueProvider cwp = (ValueProvider) value;
			return ((Number) cwp.value()).doubleValue();
		}
		return 0.0;
	}

	/**
	 * Offsets are added to the committed heading, not the pending one: _theta_ 1.0 plus 0.5 sets a
	 * pending theta of 1.5.
	 */
	public void headPlus(Double btheta, Double bphi) {
		headTo(btheta + _theta_, bphi + _phi_);
	}

	public void headTo(Double theta, double phi) {
		nextTheta = theta;
		nextPhi = phi;
	}

	public void headTo(HexDir hdir) {
		nextHTheta = hdir;
	}

	public void headAt(Double speed) {
		nextSpeed = speed;
	}

	public void go(Double speed, Object heading, Object bphi) { 
		// A missing or NaN speed reuses the pending speed; a given one becomes the new pending
		// speed.
		if (speed == null || Double.isNaN(speed) || ScriptObjectMirror.isUndefined(speed)) {
			speed = nextSpeed;
		} else {
			nextSpeed = speed;
		}
		if (isHex()) {
			if (heading == null || ScriptObjectMirror.isUndefined(heading)) {
				heading = nextHTheta;
			} else {
				// A hex heading may arrive as a direction name and is converted to a HexDir.
				if (heading instanceof String) {
					heading = HexDir.valueOf(((String) heading).toUpperCase());
				}
			}
			headTo((HexDir) heading);
			moveHex(speed,nextHTheta);
		}
		else {
			if (heading == null || ScriptObjectMirror.isUndefined(heading)) {
				heading = nextTheta;
			}
			if (bphi == null || ScriptObjectMirror.isUndefined(bphi)) {
				bphi = nextPhi;
			}
			headTo(((Number) heading).doubleValue(),((Number) bphi).doubleValue());
			// Spherical decomposition: speed 2 with theta pi/2 and phi 0 moves by (0, 2, 0).
			movePlus(speed*Math.cos(nextPhi)*Math.cos(nextTheta),
			 speed*Math.cos(nextPhi)*Math.sin(nextTheta),speed*Math.sin(nextPhi));	 
		}
	}

	public void netMove(int id) {
		nextNode = id;
		movedFlag = true;
	}

	/**
	 * Offsets are taken from the committed position, so two movePlus calls in one step do not add
	 * up; the last one wins.
	 */
	public void movePlus(Double deltaX, Double deltaY, Double deltaZ) {
		moveTo(deltaX + position.x, deltaY + position.y, deltaZ +position.z);
	}

	public void moveTo(Double X, Double Y, Double Z) {
		nextX = Simulator.wrap(X, cols);
		nextY = Simulator.wrap(Y, rows);
		nextZ = Simulator.wrap(Z, planes);
		// Records whether any coordinate changed when it was wrapped into the grid.
		wrapped = nextX.doubleValue() != X.doubleValue() || nextY.doubleValue() != Y.doubleValue()
				|| nextZ.doubleValue() != Z.doubleValue();
		movedFlag  = true;
	}
	
	/**
	 * Steps whole cells, then a fractional part. From (3,4), 2.5 steps NE (dx 1, dy -1) gives
	 * (5,2) and then (5.5,1.5) before wrapping. A non-positive distance does nothing.
	 */
	public void moveHex(double howFar, HexDir direction) {  
		  if(howFar>0) {
			  int rounded = (int) Math.floor(howFar);
			  double extra = howFar-rounded;
			  double locX = (double) location.getMember("x");
			  double locY = (double) location.getMember("y");
			  Object z = location.getMember("z");
			  // A missing or non-numeric z is taken as 0.
			  double locZ = z==null || !(z instanceof Number) ? 0.0 : (double) z;
			  for(int i=0;i<rounded;i++) {
				  locX += direction.dx;
				  locY += direction.dy;
			  }
			  nextX = JNSTools.wrap(locX+(direction.dx*extra),cols);
			  nextY = JNSTools.wrap(locY+(direction.dy*extra),rows);
			  nextZ = locZ;
			  movedFlag = true;
		  }
	  }

	public void setLocation(Double x, Double y, Double z, Double theta, Double phi, Double speed) {
	    location.setMember("x", x);
	    location.setMember("y", y);
	    location.setMember("z", z);
	    location.setMember("theta", theta);
	    location.setMember("phi",phi);
	    location.setMember("speed", speed);
	    nextX=x;nextY=y;nextZ=z;nextSpeed=speed;nextTheta=theta;nextPhi=phi;
  }
	
	/**
	 * Hex locations have no z, phi or speed; the heading is stored as its direction name.
	 */
	public void setLocation(Double x, Double y, HexDir dir) {
	    location.setMember("x", x);
	    location.setMember("y", y);
	    location.setMember("theta", dir.toString());
	    nextX=x;nextY=y;nextZ=0.0;nextHTheta=dir;

}

	public int getId() {
		return id;
	}

	public void clean() {
		zombie = false;
	}

	public void putAgentInCarrier(AgentCarrier aCarrier) {
		myCarrier = aCarrier;
	}

	public Double get_init_x_() {
		return _init_x_;
	}

	public Double get_init_y_() {
		return _init_y_;
	}

	public Double get_init_z_() {
		return _init_z_;
	}

	public Double get_init_speed_() {
		return _init_speed_;
	}

	public Double get_init_theta_() {
		return _init_theta_;
	}

	public Double get_init_phi_() {
		return _init_phi_;
	}

	public double get_x_() {
		return position.x;
	}

	public double get_y_() {
		return position.y;
	}

	public double get_z_() {
		return position.z;
	}

	public double get_speed_() {
		return _speed_;
	}

	public double get_theta_() {
		return _theta_;
	}

	public double get_phi_() {
		return _phi_;
	}

	public double getTHETA() {
		return _theta_;
	}

	public double getPHI() {
		return _phi_;
	}

	public double getX() {
		return position.x;
	}

	public double getY() {
		return position.y;
	}

	public double getZ() {
		return position.z;
	}

	public double getSpeed() {
		return _speed_;
	}

	public double getNEXT_X() {		
		return nextX;
	}

	public double getNEXT_Y() {
		return nextY;
	}

	public double getNEXT_Z() {
		return nextZ;
	}

	public double getNEXT_SPEED() {
		return nextSpeed;
	}

	public double getNEXT_THETA() {
		return nextTheta;
	}

	public double getNEXT_PHI() {
		return nextPhi;
	}

	public boolean isFresh() {
		return fresh;
	}

	public void setFresh(boolean v) {
		fresh = v;
	}
	
	public double getBirth() {
		return birth;
	}

	public void setBirth(double v) {
		birth = v;
	}

	public AgentCarrier getMyCarrier() {
		return myCarrier;
	}

	public boolean isWrapped() {
		return wrapped;
	}

	public boolean isZombie() {
		return zombie;
	}
	
	private boolean isHex() {
		return agentvector.isHex();
	}
	private boolean is3d() {
		return agentvector.is3d();
	}

	public void setFixed(boolean mode) {
		fixed = mode;
	}

	public boolean isFixed() {
		return fixed;
	}

	public double velocityX() {
		return _speed_*Math.cos(_theta_);
	}

	public double velocityY() {
		return _speed_*Math.sin(_theta_);
	}

	/**
	 * Converts a velocity vector to speed and heading, setting both committed and pending values:
	 * (3,4) gives speed 5 and theta atan2(4,3).
	 */
	public void setVelocity(double dx, double dy) {
		nextSpeed =_speed_ = Math.sqrt((dx * dx) + (dy * dy));
		nextTheta = _theta_ =  Math.atan2(dy, dx);
	}

	public Object getLocation(Number i) {
		// With no usable index the agent's own location is returned; otherwise the vector answers
		// for index i.
		if(i==null || ScriptObjectMirror.isUndefined(i) || Double.isNaN(i.doubleValue()))
			return location;
		return agentvector.getLocation(i);
	}

	
	public AgentVector getAgentVector() {
		return agentvector;
	}

	/**
	 * Replaces everything after the last underscore with the id: "wolf_3" with id 7 becomes
	 * "wolf_7". A name with no underscore is left unchanged.
	 */
	private void rename()
	{
		int pos = name.lastIndexOf("_");
		if (pos >= 0)
			setName(name.substring(0, pos + 1) + Integer.toString(id));
	}


	@Override
	public String toString() {
		return String.format("[Agent %d %s]", id, name);
	}

	@Override
	public Simulator.SimType getSimType() {
		return Simulator.SimType.AGENT;
	}

	public String getBase() {
		return base;
	}

	/**
	 * The constructor takes dy first, so N(-2, 0) means dy -2, dx 0.
	 */
	public enum HexDir {
		N(-2, 0), 		NW(-1, -1), 	SW(1, -1), 		S(2, 0), 		SE(1, 1),			NE(-1, 1);
	
		public double dx;public double dy;
	    HexDir(int dy, int dx)
	    {
	      this.dx = dx;
	      this.dy = dy;
	    }
	    
		  /**
		   * The six directions are declared in rotational order, so adding 3 gives the reverse: N
		   * maps to S and NW to SE.
		   */
		  public final HexDir opposite() {
			    return HexDir.values()[(ordinal() + 3) % 6];
			  }
	}
	
	@Override
	public Simulator getImmediateParent() {
		// The agent's parent in the simulator tree is its vector.
		return agentvector;
	}

}
