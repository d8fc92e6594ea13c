/*
 * Keeps a population of agents keyed by integer id, builds them from a generator function or from
 * a collection of instance maps, and houses each agent in a carrier: a world's cells or nodes, or
 * a private grid of BogusCell objects when no world is given. reset rebuilds the population from
 * the agentInit or Init_Count pin, reusing base agents when the count is unchanged and pooling
 * others in a Recycler. Each step runs preProcess, iterate and postProcess on every agent.
 * createAgent and killAgent only queue into births and deaths, which postProcess applies before
 * re-housing moved agents and, if enabled, resolving pairwise collisions. Change lists record the
 * ids of agents born, killed or registered during the current step.
 */
package MIRITO.comp;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.NSScope;
import MIRITO.Primops;
import MIRITO.comp.plugin.PL_AgentViewerX;
import MIRITO.comp.util.AgentCarrier;
import MIRITO.util.PVector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.function.BiFunction;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

//-------------------------------------------------------------------------
// AgentVector Class
//-------------------------------------------------------------------------
// Basic container of Simlets or Agents
//-------------------------------------------------------------------------
public class AgentVector extends Aggregator<Integer> {
	/**
	 * Keys of the change lists; postProcess fills the birth and death lists, and register fills
	 * whichever list it is given, including location.
	 */
	public static final String changeNames[] = { "_births_", "_deaths_", "_location_" };
	public static final String birthname = changeNames[ 0 ];
	public static final String deathname = changeNames[ 1 ];
	public static final String locname = changeNames[ 2 ];

	/**
	 * With null, agents live in the bucket grid; a world that is not a SimWorld switches the
	 * constructor to a 1-D ncount layout.
	 */
	public Simulator.AgentWorld agentworld = null;

	// and the current vectors
	public HashMap< Integer, Agent > vector = new HashMap< Integer, Agent >(); // the agents, by id
	/**
	 * reset skips these when pooling the previous run's agents, and reuses them directly when the
	 * count is unchanged.
	 */
	public HashMap< Integer, Agent > baseAgentSet = new HashMap< Integer, Agent >(); // initial generated agents

	// major numbers
	public Map< String, Object > pinz; public boolean pinsDone = false;
	/**
	 * Initial population size, never below 1; postProcess also uses it as the threshold at or
	 * above which dead agents are pooled.
	 */
	public int count;
	// We'll have two forms with the worm base class defining a 1-D "world"
	public int ncount = 0;
	/**
	 * Sizes used for wrapping and for the bucket grid; rows takes the constructor's ncount
	 * argument unless the world is a non-SimWorld.
	 */
	public int rows = 0; public int cols = 0; public int planes = 0;

	// changes (we reset these contents at the beginning of an iteration, allow population at start of post)
	public HashMap< Integer, Agent > births = new HashMap< Integer, Agent >();
	/**
	 * births and deaths are filled by createAgent and killAgent during a step and emptied by
	 * postProcess once applied.
	 */
	public HashMap< Integer, Agent > deaths = new HashMap< Integer, Agent >();
	/**
	 * Scope of each live agent by id, exposed to scripts as "agent".
	 */
	public HashMap< Integer, NSScope > vscopes = new HashMap< Integer, NSScope >();
	/**
	 * Agents registered with a location change this step; moveCell re-houses them and empties the
	 * list.
	 */
	public ArrayList< Agent > moved = new ArrayList< Agent >();


	// object recycler
	public interface Recycler {
		/**
		 * Pool of retired agents; type selects a pool in implementations that keep several, and
		 * populateOne only calls remove after size reported at least one.
		 */
		public int size( String type );

		public Agent remove( String type );

		public void clear();

		public void init();

		public void add( Agent cap );
	}

	/**
	 * One shared queue that ignores type, so any pooled agent can be reused for any base; remove
	 * takes the oldest.
	 */
	public static class SingleRecycler implements Recycler {
		Vector< Agent > recycle = new Vector< Agent >();

		public SingleRecycler() {
		}

		@Override
		public int size( String type ) {
			return recycle.size();
		}

		@Override
		public Agent remove( String type ) {
			return recycle.remove( 0 );
		}

		@Override
		public void clear() {
			recycle.clear();
		}

		@Override
		public void init() {
		}

		@Override
		public void add( Agent cap ) {
			recycle.add( cap );
		}
	}

	/**
	 * One queue per agent "type" value; size is 0 for a type that has never been added.
	 */
	public static class MultiRecycler implements Recycler {
		HashMap< String, Vector< Agent > > recyclers = new HashMap< String, Vector< Agent > >();

		public MultiRecycler() {
		}

		@Override
		public int size( String type ) {
			Vector< Agent > recycle;
			if ( ( recycle = recyclers.get( type ) ) == null )
				return 0;
			return recycle.size();
		}

		@Override
		public Agent remove( String type ) {
			Vector< Agent > recycle = recyclers.get( type );
			return recycle.remove( 0 );
		}

		@Override
		public void clear() {
			for ( Vector< Agent > recycle : recyclers.values() )
				recycle.clear();
		}

		@Override
		public void init() {
		}

		@Override
		public void add( Agent cap ) {
			// The queue is chosen by the agent's own "type" entry; a null type is kept under the
			// null key, which HashMap allows.
			String type = ( String ) cap.get( "type" );
			Vector< Agent > recycle;
			if ( ( recycle = recyclers.get( type ) ) == null )
				recyclers.put( type, recycle = new Vector< Agent >() );
			recycle.add( cap );
		}
	}

	/**
	 * Chosen in the constructor from its singleRecycle flag.
	 */
	public Recycler recycle;
	/**
	 * Builds a fresh agent for an id and this vector; the constructor calls it with -1 for the
	 * prototype.
	 */
	public BiFunction< Integer, AgentVector, Agent > capgen;
	/**
	 * Supplies the out pin names that outPinSetup copies.
	 */
	private Agent proto;
	/**
	 * True only when the style is "discrete"; initialize then centres positions in their cells.
	 */
	public boolean discrete = true;

	/**
	 * Minimal carrier for the case with no world: agents and their scopes are keyed by id, so
	 * adding the same agent twice keeps one entry. Its id reads like "C2:5" for row 2, column 5.
	 */
	public static class BogusCell implements AgentCarrier {
		HashMap< Integer, Agent > myAgents = new HashMap< Integer, Agent >();
		HashMap< Integer, NSScope > myAgentScopes = new HashMap< Integer, NSScope >();
		int row;
		int col;
		String id;

		public BogusCell( int row, int col ) throws ScriptException {
			this.row = row;
			this.col = col;
			id = String.format( "C%d:%d", row, col );
		}

		@Override
		public int getRow() {
			return row;
		}

		@Override
		public int getCol() {
			return col;
		}

		@Override
		public Object getMyAgents() throws ScriptException {
			// Returns a new array built from the current values.
			return myAgents.values().toArray();
		}

		@Override
		public Object getMyAgentScopes() throws ScriptException {
			return myAgentScopes.values().toArray();
		}

		// cell management
		@Override
		public void addAgent( Agent a ) {
			myAgents.put( a.getId(), a );
			myAgentScopes.put( a.getId(), a.scope );
		}

		@Override
		public void deleteAgent( Agent a ) {
			myAgents.remove( a.getId() );
			myAgentScopes.remove( a.getId() );
		}

		@Override
		public void clearAgents() {
			myAgents.clear();
			myAgentScopes.clear();
		}

		@Override
		public String toString() {
			return String.format( "[Cell %s]", id );
		}
	}

	/**
	 * Indexed [row][col]; built only when agentworld is null, sized by the constructor's ncount
	 * and cols.
	 */
	public BogusCell[][] bucket;

	/**
	 * Forgetting base agents forces the next reset to regenerate instead of reusing them, since
	 * reuse needs a non-empty base set.
	 */
	public void reload() {
		baseAgentSet.clear();
	}

	/**
	 * Id the next createAgent takes; generate leaves it one past the highest generated id, and
	 * reset in count mode sets it to count.
	 */
	public int nextId;
	/**
	 * Set only when the pins supply agentInit; reset then uses it instead of init_count.
	 */
	public InPin agentInit;
	public InPin init_count = new InPin( "Init_Count" );

	// per agent pins
	public OutPin adata, outpins[]; public int outpinSize;

	// track if post reset, if so possibly regeneration
	private boolean fstTime = true;
	private boolean hex = false;
	private boolean is3d = false;
	private boolean collisions = false;
	/**
	 * "base" property of the agent being created; it selects the recycler pool for a single
	 * populateOne call.
	 */
	private String createBase = null;
	private String display = null;

	/**
	 * Set to collisionHandler1 in the constructor; collide calls it for each overlapping pair with
	 * the offset from p to c and the sum of their radii.
	 */
	QuatraConsumer< Agent, Agent, PVector, Double > collisionHandler;

	@FunctionalInterface
	public interface QuatraConsumer< U, V, W, X > {
		public void accept( U u, V v, W w, X x );
	}

	QuatraConsumer< Agent, Agent, PVector, Double > collisionHandler0 = ( p, c, dir, radius ) -> {
		double dx = c.position.x - p.position.x;
		double dy = c.position.y - p.position.y;
		double angle = Math.atan2( dy, dx );
		double targetX = p.position.x + Math.cos( angle ) * radius;
		double targetY = p.position.y + Math.sin( angle ) * radius;
		double ax = ( targetX - c.position.x ) * 0.50;
		double ay = ( targetY - c.position.y ) * 0.50;
		// Give back some velocity
		double velx = p.velocityX() - ax;
		double vely = p.velocityY() - ay;
		double cvelx = c.velocityX() + ax;
		double cvely = c.velocityY() + ay;
		p.scope.put( "Collision", Engine.eval( String.format( Locale.ROOT, "new Object({speed: %f, heading: %f})", Math.sqrt( ( velx * velx ) + ( vely * vely ) ), Math.atan2( vely, velx ) ), p.scope ) );
		c.scope.put( "Collision", Engine.eval( String.format( Locale.ROOT, "new Object({speed: %f, heading: %f})", Math.sqrt( ( cvelx * cvelx ) + ( cvely * cvely ) ), Math.atan2( cvely, cvelx ) ), c.scope ) );
	};

	/**
	 * Treats an overlap as an elastic collision along the line between centres. Velocities are
	 * rotated so dir lies on +x, the x parts exchange momentum by the 1-D elastic formula and the
	 * y parts are kept. Example: equal masses with vel1.x 2 and vel2.x 0 give vel1.x 0 and vel2.x
	 * 2. Positions are pushed apart, and the new velocities are published to each scope as
	 * "Collision" with speed and heading rather than set on the agents.
	 */
	QuatraConsumer< Agent, Agent, PVector, Double > collisionHandler1 = ( p, c, dir, radius ) -> {
		// mass taken as proportional to r^2 (all density same, roughly)
		double m1 = Math.pow( p.getRadius(), 2 ) * 0.01;
		double m2 = Math.pow( c.getRadius(), 2 ) * 0.01;
		// force a collision coordinate frame with dir
		double dir_heading = dir.heading();
		double h_sin = Math.sin( dir_heading );
		double h_cos = Math.cos( dir_heading );
		// get velocities
		PVector relvel = new PVector();
		PVector dir1 = rotate( dir.x, dir.y, h_sin, h_cos );
		PVector vel1 = rotate( p.velocityX(), p.velocityY(), h_sin, h_cos );
		PVector vel2 = rotate( c.velocityX(), c.velocityY(), h_sin, h_cos );
		// collision along one dimension
		Double veldiffx = vel1.x - vel2.x;
		vel1.x = ( ( m1 - m2 ) * vel1.x + ( 2 * m2 * vel2.x ) ) / ( m1 + m2 );
		vel2.x = veldiffx + vel1.x;
		// adjust positions to account for overlap
		Double speedSum = Math.abs( vel1.x ) + Math.abs( vel2.x );
		// relvel is zero, so overlap is the sum of radii minus the centre distance; radii 1 and 1
		// at distance 1.5 give 0.5, shared out in proportion to each new speed along the axis.
		Double overlap = radius - Math.abs( relvel.x - dir1.x );
		PVector pin = rotate( relvel.x + ( vel1.x / speedSum ) * overlap, relvel.y, -h_sin, h_cos );
		PVector cin = rotate( dir1.x + ( vel2.x / speedSum ) * overlap, dir1.y, -h_sin, h_cos );
		// c is placed relative to p's old position before p is shifted; swapping these steps would
		// measure c from the moved p.
		c.position.x = p.position.x + cin.x;
		c.position.y = p.position.y + cin.y;
		p.position.add( pin );
		PVector pout = rotate( vel1.x, vel1.y, -h_sin, h_cos );
		PVector cout = rotate( vel2.x, vel2.y, -h_sin, h_cos );
		Double px = pout.x;
		Double py = pout.y;
		Double cx = cout.x;
		Double cy = cout.y;
		p.scope.put( "Collision", Engine.eval( String.format( Locale.ROOT, "new Object({speed: %f, heading: %f})", Math.sqrt( ( px * px ) + ( py * py ) ), Math.atan2( py, px ) ), p.scope ) );
		c.scope.put( "Collision", Engine.eval( String.format( Locale.ROOT, "new Object({speed: %f, heading: %f})", Math.sqrt( ( cx * cx ) + ( cy * cy ) ), Math.atan2( cy, cx ) ), c.scope ) );
	};

	// the constructor
	public AgentVector( String name, BiFunction< Integer, AgentVector, Agent > capgen, Object value, int ncount, int cols, int planes, Map< String, Object > pins, String style, String display, boolean collisions, boolean singleRecycle, Simulator.AgentWorld agentworld ) throws ScriptException {

		super( name );
		this.collisionHandler = collisionHandler1;
		// set the generator
		this.capgen = capgen;
		// generate a proto to get pins
		proto = capgen.apply( -1, this );
		// keep world and display settings
		this.agentworld = agentworld;
		this.display = display;
		this.collisions = collisions;
		is3d = planes > 1;
		// SingleRecycler reuses agents regardless of base; MultiRecycler keeps them apart by type.
		recycle = singleRecycle ? new SingleRecycler() : new MultiRecycler();
		if ( agentworld != null )
			hex = agentworld.isHex();
		// A non-SimWorld world keeps ncount as a 1-D size; with no world or a SimWorld the same
		// argument becomes rows.
		if ( agentworld != null && !( agentworld instanceof SimWorld ) )
			this.ncount = ncount;
		else {
			this.rows = ncount;
			this.cols = cols;
			this.planes = planes;
		}
		this.pinz = pins;
		// Any style other than "discrete" gives continuous positions.
		discrete = style.equals( "discrete" );

		// initialize the PVirtualMAchine elements
		initScope();
		// Scope writes below go to this vector's context; swapOut at the end restores it.
		swapIn();
		scope.put( "agent", vscopes );

		// get or set the count
		count = value == null ? 1 : ( value instanceof ScriptObjectMirror ) ? ( ( Number ) ( ( ScriptObjectMirror ) value ).call( this ) ).intValue() : ( ( Number ) value ).intValue();
		// value of null gives 1, a script function is called with this vector, a number is
		// truncated; results of 0 or -3 both become 1.
		if ( count <= 0 )
			count = 1;

		// set init_count
		init_count.setExp( value );

		// changes reset
		for ( String name2 : changeNames )
			changes.put( name2, new ArrayList< Integer >() );

		// Reads pinz directly, so the pins map must be non-null here.
		initAgentSetup();

		if ( this.agentworld == null ) {
			// Grid sized by ncount and cols; in this branch rows also holds ncount.
			bucket = new BogusCell[ ncount ][ cols ];
			for ( int i = 0; i < ncount; i++ )
				for ( int j = 0; j < cols; j++ )
					bucket[ i ][ j ] = new BogusCell( i, j );
		}
		// gather up containers we need
		saveProps( "rows", ncount, "cols", cols, "body", vector, "vector", vector, "values", vscopes, "vscopes", vscopes, "changes", changes, "baseAgentSet", baseAgentSet, "births", births,
				"deaths", deaths, "moved", moved, "recycle", recycle,

				// Agent Stats
				"ADATA", primFix( Primops.get_av( "ADATA" ) ), "AGENT", primFix( Primops.get_av( "AGENT_AV" ) ), "AGENT_IDS", primFix( Primops.get_av( "AGENT_IDS" ) ), "AGENT_VALUE",
				primFix( Primops.get_av( "AGENT_VALUE" ) ), "AGENT_COUNT", primFix( Primops.get_av( "AGENT_COUNT_AV" ) ), "AGENTS", primFix( Primops.get_av( "AGENTS_AV" ) )//

		);
		swapOut();
	}

	/* Init Section setup */
	private void initAgentSetup() throws ScriptException {
		// Prefers an agentInit pin, which makes reset build agents from a returned map; otherwise
		// an Init_Count pin replaces the expression set from the constructor's value. Undefined
		// script values count as absent.
		swapIn();
		// Init Count (AGENT STYLE)
		Object agentInitObj;
		if ( ( agentInitObj = pinz.get( "agentInit" ) ) != null && !ScriptObjectMirror.isUndefined( agentInitObj ) ) {
			// (Agent Style Init) - [Every agent has a location.]
			agentInit = new InPin( "agentInit" );
			put( "agentInit", agentInitObj );
			agentInit.setExp( agentInitObj );
			return;
		}
		// Init Count (AGENTVECTOR STYLE)
		else if ( ( agentInitObj = pinz.get( "Init_Count" ) ) != null && !ScriptObjectMirror.isUndefined( agentInitObj ) ) {
			put( "Init_Count", agentInitObj );
			init_count.setExp( agentInitObj );
		}
		swapOut();
	}

	private void inPinSetup() throws ScriptException {
		// With no pins, pinsDone stays false.
		if ( pinz == null ) return;

		// Each pin value is published into this scope and fixed onto the matching in pin of every
		// current agent, so it must run after generate.
		for ( String name : pinz.keySet() ) {
			Object value = pinz.get( name );
			put( name, value );
			if ( name.equals( "Init_Count" ) || name.equals( "agentInit" ) ) {
				// Don't adjust init_count or agentInit - its primitive API
				continue;
			}
			for ( Integer id : vector.keySet() ) {
				inPinFix( name, value, id, vector.get( id ) );
			}
		}
		pinsDone = true;
	}

	/**
	 * An agent without this pin is skipped. A number becomes a constant; a string starting with
	 * "function" after trimming is evaluated into a script function; other strings are expression
	 * text; a script function object is used directly. Functions are bound to the agent id. A
	 * non-function script object only marks the pin fixed.
	 */
	private void inPinFix( final String name, Object valmir, int id, Capsule pc ) throws ScriptException {
		InPin inPin;
		if ( ( inPin = pc.inpins.get( name ) ) == null )
			return;
		inPin.setFixed( true );
		if ( valmir instanceof Number )
			inPin.setExp( valmir );
		if ( valmir instanceof String ) {
			String val = valmir.toString().trim();
			if ( !val.startsWith( "function" ) )
				inPin.setExpFun( val, id );
			else
				inPin.setExpFun( ( ScriptObjectMirror ) Engine.eval( val ), id );
		} else if ( valmir instanceof ScriptObjectMirror ) {
			ScriptObjectMirror val = ( ScriptObjectMirror ) valmir;
			if ( val.isFunction() )
				inPin.setExpFun( val, id );
		}
	}

	// Setup the OutPin
	private void outPinSetup() throws ScriptException {
		// Runs once per vector; later regenerations keep the same out pins.
		if ( !fstTime ) return;
		fstTime = false;
		// add an "adata" outpin
		int idx = 0;
		// One slot per prototype out pin plus AData at index 0; a prototype with 2 out pins gives
		// 3 slots.
		outpinSize = proto.outpins.keySet().size() + 1;
		outpins = new OutPin[ outpinSize ];
		adata = new OutPin( "AData", this );
		put( "AData", adata );
		outpins[ idx++ ] = adata;
		// and copy from the proto
		for ( String pin : new HashSet< String >( proto.outpins.keySet() ) ) {
			OutPin op = new OutPin( pin, this );
			outpins[ idx++ ] = op;
			put( pin, op );
			// Each out pin name gets its own change list so register can record it.
			changes.put( pin, new ArrayList< Integer >() );
		}
		// set the parent
		for ( OutPin op : outpins )
			op.setParent( getParent() );
		// The loop gave every pin the vector's parent; AData alone is then re-parented to this
		// vector.
		adata.setParent( this );
	}

	// generation function
	private void generate( Collection< Map< String, Object > > instances ) {
		// Count mode makes ids 0 to count-1 and ends with nextId at count; count 5 leaves it at 4,
		// then 5. Instance mode takes each id and its initial x, y and heading (heading defaulting
		// to 0), marks agents fixed, and ends one past the largest id: ids 3 and 7 give 8.
		vector.clear();
		baseAgentSet.clear();
		// prep the vector
		nextId = 0;
		if ( instances == null ) {
			for ( int i = 0; i < count; i++ ) {
				Agent agent = populateOne( i );
				vector.put( i, agent );
				vscopes.put( i, agent.scope );
				baseAgentSet.put( i, agent );
				nextId = i;
			}
			nextId = count - 1;
		} else {
			for ( Map< String, Object > minst : instances ) {
				Integer id = ( ( Number ) minst.get( "id" ) ).intValue();
				Agent agent = populateOne( id );
				agent.setFixed( true );
				vector.put( id, agent );
				vscopes.put( id, agent.scope );
				baseAgentSet.put( id, agent );
				agent._init_x_ = ( ( Number ) minst.get( "ix" ) ).doubleValue();
				agent._init_y_ = ( ( Number ) minst.get( "iy" ) ).doubleValue();
				Object theta = minst.get( "itheta" );
				agent._init_theta_ = theta == null ? 0 : ( ( Number ) theta ).doubleValue();
				nextId = Math.max( nextId, id );
			}
		}
		nextId++;
	}

	private Agent populateOne( int id ) {
		return populateOne( id, false );
	}

	private Agent populateOne( int id, boolean force ) {
		Agent agent;
		// A pooled agent is reused only when not forced and the pool for createBase has one; it is
		// cleaned and re-initialised with the new id, otherwise capgen builds a fresh agent.
		if ( force || recycle.size( createBase ) <= 0 )
			agent = capgen.apply( id, this );
		else {
			agent = recycle.remove( createBase );
			agent.clean();
			agent.init( id );
		}

		// Parent is set only when this vector already has one; setParent later pushes it to every
		// agent.
		Simulator parent = getParent();
		if ( parent != null )
			agent.setParent( parent );
		agent.setAgentVector( this );

		return agent;
	}

	// regenerate a vector of instance(s)
	@SuppressWarnings( "unchecked" )
	private void regenerate( Object spol ) throws ScriptException {
		// spol is either a count or a collection of instance maps, whose size becomes count. Pins
		// are applied after generation so they reach the new agents.
		swapIn(); // make sure on "this" context
		Collection< Map< String, Object > > instances = null;
		if ( spol instanceof Number )
			count = ( ( Number ) spol ).intValue();
		else {
			instances = ( Collection< Map< String, Object > > ) spol;
			count = instances.size();
		}
		generate( instances );
		inPinSetup();
		outPinSetup();
		swapOut();
	}

	// explicitly create an agent
	public Integer createAgent( Map< String, Object > properties ) throws ScriptException {
		// Null properties creates no agent and returns null.
		if ( properties == null )
			return null;
		return createAgent( properties, null );
	}

	public Integer createAgent( Map< String, Object > properties, Simulator spawner ) throws ScriptException {
		// createBase applies only to this populateOne call and is cleared right after, so later
		// generation uses the default pool.
		int id = nextId++;
		createBase = ( String ) properties.get( "base" );
		Agent agent = populateOne( id );
		resetCreateBase();
		agent.spawner = spawner;
		agent.newbie = true; // initially we're a newbie
		agent.setAgentVector( this );
		initialize( agent, properties, spawner );
		// Only queued here; postProcess adds it to the vector, houses it and resets it.
		births.put( id, agent );
		return id;
	}

	// explicitly kill an agent
	public void killAgent( Agent agent ) {
		// The zombie flag makes register and moveCell ignore the agent; removal waits for
		// postProcess.
		agent.zombie = true;
		deaths.put( agent.getId(), agent );
	}

	// one initializer
	private void initialize( Agent agent, Map< String, Object > properties, Simulator spawner ) throws ScriptException {
		// With no properties, the spawner itself serves as the property map. Defaults come from
		// the spawner: an Agent gives its position and headings, a Cell its centre, anything else
		// zero and HexDir.N. initMovement resolves each init_ property against its default, and
		// coordinates are wrapped against cols, rows and planes.
		if ( properties == null )
			properties = spawner;
		double f_centerX = spawner instanceof Agent ? ( ( Agent ) spawner ).position.x : spawner instanceof Cell ? ( ( Cell ) spawner ).getCenterX() : 0.;
		double f_centerY = spawner instanceof Agent ? ( ( Agent ) spawner ).position.y : spawner instanceof Cell ? ( ( Cell ) spawner ).getCenterY() : 0.;
		double f_theta = spawner instanceof Agent ? ( ( Agent ) spawner )._theta_ : 0.;
		double f_phi = spawner instanceof Agent ? ( ( Agent ) spawner )._phi_ : 0.;
		Agent.HexDir f_htheta = spawner instanceof Agent ? ( ( Agent ) spawner )._htheta_ : Agent.HexDir.N;

		agent._init_x_ = wrap( agent.initMovement( properties.get( "init_x" ), spawner, f_centerX ), cols );
		agent._init_y_ = wrap( agent.initMovement( properties.get( "init_y" ), spawner, f_centerY ), rows );
		// Hex grids take no z from init_z.
		if ( !hex )
			agent._init_z_ = wrap( agent.initMovement( properties.get( "init_z" ), spawner, 0.0 ), planes );
		agent.position.x = agent._init_x_;
		agent.position.y = agent._init_y_;
		if ( !hex )
			agent.position.z = agent._init_z_;
		if ( hex ) {
			if ( properties.containsKey( "init_heading" ) ) {
				Object htheta;
				// A string heading is upper-cased and matched by Enum.valueOf, so "n" gives
				// HexDir.N and an unknown name throws IllegalArgumentException.
				if ( ( htheta = properties.get( "init_heading" ) ) instanceof String )
					agent._hinit_theta_ = Enum.valueOf( Agent.HexDir.class, ( ( String ) htheta ).toUpperCase() );
				else
					agent._hinit_theta_ = ( Agent.HexDir ) htheta;
			} else
				agent._hinit_theta_ = f_htheta;
			agent._htheta_ = agent._hinit_theta_;
		} else {
			// 3-D agents get theta and phi; in 2-D only theta is resolved and phi copies the
			// agent's existing _init_phi_.
			if ( is3d() ) {
				agent._init_theta_ = normalize( agent.initMovement( properties.get( "init_heading_theta" ), spawner, f_theta ) );
				agent._init_phi_ = normalize( agent.initMovement( properties.get( "init_heading_phi" ), spawner, f_phi ) );
			} else
				agent._init_theta_ = normalize( agent.initMovement( properties.get( "init_heading" ), spawner, f_theta ) );
			agent._theta_ = agent._init_theta_;
			agent._phi_ = agent._init_phi_;
		}
		// init and put co-ordinates on cellular grid corresponding to hex grid.
		if ( hex ) {
			// Hex snapping runs before the discrete step, so both can apply to one agent.
			double[] nearestCell = hexFix( agent.position.x, agent.position.y );
			agent.position.x = nearestCell[ 0 ];
			agent.position.y = nearestCell[ 1 ];
			agent.position.z = 0;
		}
		if ( discrete ) {
			// Centres the position in its cell: 3.7 becomes 3.5 and -0.2 becomes -0.5.
			agent.position.x = Math.floor( agent.position.x ) + 0.5;
			agent.position.y = Math.floor( agent.position.y ) + 0.5;
			agent.position.z = Math.floor( agent.position.z ) + 0.5;
		}
		agent.initialize( spawner, properties );

		// fix the agent's inpins from the vector's pin settings
		for ( String name : agent.inpins.keySet() ) {
			// Runs after agent.initialize, so the vector's pins override the agent's in pins of
			// the same name.
			Object valmir = pinz.get( name );
			if ( valmir != null ) inPinFix( name, valmir, agent.getId(), agent );
		}
	}

	/* Agent Utilities */
	public void deleteAgentFromCurrentCarrier( Agent agent ) {
		// An agent with no carrier is left as is.
		AgentCarrier carrier = agent.getMyCarrier();
		if ( carrier == null )
			return;
		carrier.deleteAgent( agent );
		agent.putAgentInCarrier( null );
	}

	public void addAgentToNewCell( Agent agent ) {
		// With a world, the world houses the agent; otherwise the wrapped y picks the row and the
		// wrapped x the column, so position (3.5, 1.5) lands in bucket[1][3].
		if ( agentworld != null )
			agentworld.houseAgent( agent );
		else {
			// find the cell y/x
			BogusCell bc = bucket[ ( int ) Math.floor( wrap( agent.position.y, rows ) ) ][ ( int ) Math.floor( wrap( agent.position.x, cols ) ) ];
			// place agent there
			bc.addAgent( agent );
			// and set the agent's carrier
			agent.putAgentInCarrier( bc );
		}
	}

	/* Parent Methods */
	@Override
	@SuppressWarnings( "unchecked" )
	public void reset( Clock clock ) throws ScriptException {
		// Rebuilds the population for a new run and re-houses every agent.
		swapIn();
		this.clock = clock;

		/* Recycle any (NON-BASE) agents from the previous run. */
		Collection< Agent > blist = baseAgentSet.values();
		// Agents missing from the base set, such as those created during the last run, go to the
		// pool; contains on a values collection scans it.
		for ( Agent agent : vector.values() )
			if ( !blist.contains( agent ) )
				recycleAgent( agent );

		/* Zero out/reset variables. */
		vector.clear();
		vscopes.clear();
		births.clear();
		deaths.clear();
		moved.clear();
		init_count.reset( clock );
		if ( agentInit != null ) agentInit.reset( clock );
		// Also empties changeScope, so no step's changes carry into the new run.
		clearChanges();

		/* Clear the bogus cell buckets. */
		if ( agentworld == null )
			for ( int i = 0; i < rows; i++ )
				for ( int j = 0; j < cols; j++ )
					bucket[ i ][ j ].clearAgents();

		// skipGen marks that a map regeneration already happened, so the count branch does not
		// regenerate and nextId is not forced to count.
		boolean skipGen = false;

		// The previous count decides whether base agents can be reused as they are.
		int prevInitCount = count;

		Collection< Map< String, Object > > minsts;
		if ( agentInit != null ) {
			// The agentInit value must be a script function; it is called with the parent's scope
			// and the values of its returned map become the instances.
			ScriptObjectMirror t = ( ScriptObjectMirror ) agentInit.value();

			// agentInit returns a map object
			minsts = ( ( Map< String, Map< String, Object > > ) t.call( getParent().scope ) ).values();
			Collection< Agent > blist2 = baseAgentSet.values();

			// (AGENTVECTOR) Reset - [INIT FUNCTION RUN] - Kill off all the agents.
			recycleAgents( blist2 );

			// (AGENTVECTOR STYLE INIT)
			// Use minsts to gen the agents
			skipGen = true;
			regenerate( minsts ); // ok this is worm style
		} else {
			// Determine what the next init count should be?
			Object spol = init_count.value();
			if ( spol != null ) {
				if ( spol instanceof ScriptObjectMirror ) { // FUNCTION
					// An Init_Count function may return a map (instance mode) or a number (count
					// mode); a plain number is used directly, and counts below 1 become 1.
					Object mirval = ( ( ScriptObjectMirror ) spol ).call( getParent().scope );
					if ( mirval instanceof Map ) { // returns a map object
						// AGENTVECTOR STYLE: count set on reset -- mirval is a Map
						minsts = ( ( Map< String, Map< String, Object > > ) mirval ).values();
						Collection< Agent > blist2 = baseAgentSet.values();
						// (AGENT STYLE) - RECYCLE AGENTS
						recycleAgents( blist2 );

						// Use minsts to gen the agents
						skipGen = true;
						// Afterwards nextId is raised to at least count.
						regenerate( minsts ); // ok this is worm style

						// Set nextId
						this.nextId = Math.max( this.nextId, this.count );
					} else
						count = Math.max( 1, ( ( Number ) mirval ).intValue() ); // intval (AgentVector style)
				} else
					count = Math.max( 1, ( ( Number ) spol ).intValue() );
			}

			// reuse the base agents if the count is unchanged, otherwise recycle and regenerate
			if ( prevInitCount == count && baseAgentSet.size() > 0 )
				for ( Integer key : baseAgentSet.keySet() ) {
					// Base agents are cleaned and put back under their ids. This check also runs
					// after a map regeneration, so a map whose size equals the previous count has
					// its new base agents cleaned again.
					Agent a = baseAgentSet.get( key );
					a.clean();
					vector.put( key, a );
				}
			else if ( !skipGen ) {
				// Otherwise the old base agents are pooled and count fresh ones generated.
				Collection< Agent > blist2 = baseAgentSet.values();
				recycleAgents( blist2 );
				regenerate( count ); // this is worm style
			}
		}
		// In count mode new ids start at count: with count 10 the first createAgent gets 10.
		if ( !skipGen && nextId != count )
			nextId = count;

		/* Reset the underlying agent vectors */
		if ( vector.size() == 0 )
			return; // don't bother

		// Every agent is reset and its scope republished; housing happens in a second loop after
		// all resets.
		for ( Integer id : vector.keySet() ) {
			Agent agent = vector.get( id );
			vscopes.put( id, agent.scope );
			agent.reset( clock );
		}
		for ( Agent agent : vector.values() )
			addAgentToNewCell( agent ); // proper address
		swapOut();
	}

	// preprocess, just a prep step
	@Override
	public void preProcess( double dt ) throws ScriptException {
		for ( Integer id : vector.keySet() ) {
			Agent agent = vector.get( id );
			agent.preProcess( dt );
		}
	}

	/**
	 * Clearing first leaves the change lists and changeScope holding only this step's
	 * registrations.
	 */
	@Override
	public void iterate() throws ScriptException {
		// clear changelist, need new info
		clearChanges();

		/* Run individuals. */
		for ( Integer id : vector.keySet() ) {
			Agent agent = vector.get( id );
			agent.iterate();
		}
	}

	@Override
	public void postProcess( double dt ) throws ScriptException {
		/* Run individual post processes. */
		for ( Agent agent : vector.values() )
			agent.postProcess( dt );

		/* Add new agents to their cells. */
		for ( Integer id : births.keySet() ) {
			// Births are applied before deaths, so an agent created and killed in the same step is
			// added and then removed.
			Agent agent = births.get( id );
			addAgentToNewCell( agent );
			vector.put( id, agent );
			agent.reset( clock );
			vscopes.put( id, agent.scope );
		}

		/* Delete dying agents from cells. */
		for ( Integer id : deaths.keySet() ) {
			Agent agent = deaths.get( id );
			deleteAgentFromCurrentCarrier( agent );
			// Only ids at or above count are pooled: with count 10, a dying agent 12 is pooled
			// while agent 4 is only removed.
			if ( id >= count )
				recycleAgent( agent );
			vector.remove( id );
			vscopes.remove( id );
		}

		/* Update the change variables. */
		changes.get( birthname ).addAll( births.keySet() );
		// Birth and death ids are sorted ascending for scripts reading the change lists.
		changes.get( birthname ).sort( null );
		changes.get( deathname ).addAll( deaths.keySet() );
		changes.get( deathname ).sort( null );
		births.clear();
		deaths.clear();

		// Re-housing runs after births and deaths, and collisions then act on the updated cells
		// and positions.
		moveCell();

		/* Collisions? */
		if ( collisions )
			collide();
	}

	private void recycleAgents( Collection< Agent > blist ) {
		for ( Agent agent : blist )
			recycleAgent( agent );
	}

	/**
	 * Removes the agent from its cell before pooling it, so a reused agent never stays in an old
	 * carrier.
	 */
	private void recycleAgent( Agent agent ) {
		deleteAgentFromCurrentCarrier( agent );
		recycle.add( agent );
	}

	// change agent postion
	void moveCell() {
		// Zombies are skipped because the death loop in postProcess already removed them from
		// their cells.
		for ( Agent agent : moved )
			if ( !agent.zombie ) { // don't move dying agents (handled separately)
				deleteAgentFromCurrentCarrier( agent );
				addAgentToNewCell( agent );
			}
		// done w/changes in position
		moved.clear();
	}

	// terminate, just a prep step
	@Override
	public void terminate() throws ScriptException {
		/* Run individual termination processes. */
		for ( Agent agent : vector.values() )
			agent.terminate();
	}

	// track changes by agent
	private void clearChanges() {
		// Keys stay in place; only the list contents are emptied.
		changeScope.clear();
		for ( String key : changes.keySet() )
			changes.get( key ).clear();
	}

	@Override
	public void setParent( Simulator parent ) {
		// Binds "Super" both in the scope and as a property; in pins get this vector as parent,
		// while agents get the new parent.
		swapIn();
		super.setParent( parent );
		scope.put( "Super", getParent().scope );
		put( "Super", getParent() );
		/* The InPins of the AgentVector are implied, only pass the parent to init_count and agentInit. */
		init_count.setParent( this );
		if ( agentInit != null )
			agentInit.setParent( this );
		for ( Simulator s : vector.values() )
			s.setParent( parent );
		swapOut();
	}

	// carriers register agent movement
	public void register( String change, Agent agent ) {
		// change must name an existing change list: a key from the constructor or from
		// outPinSetup.
		if ( agent.zombie )
			return; // we won't save zombies
		changes.get( change ).add( agent.getId() ); // note the change
		// Location changes also queue the agent for moveCell.
		if ( change.equals( locname ) )
			moved.add( agent ); // remember moved
		changeScope.put( agent.getId(), agent.scope ); // track the agent's scope
	}

	/* Base ruler */
	public boolean isHex() {
		return hex;
	}

	public boolean is3d() {
		return is3d;
	}

	public double[] hexFix( double lasso_x, double lasso_y ) {
		// Floors both coordinates; when their sum is odd x moves one column right, or left at the
		// last column. With cols 10, (3.2, 2.7) gives (4, 2) and (9.1, 0.4) gives (8, 0).
		int nearestCellX = ( int ) Math.floor( lasso_x );
		int nearestCellY = ( int ) Math.floor( lasso_y );
		if ( ( nearestCellX + nearestCellY ) % 2 != 0 )
			nearestCellX += ( nearestCellX + 1 >= cols ) ? -1 : 1;

		return new double[] { nearestCellX, nearestCellY };
	}

	/* custom location methods */
	public NSScope getCellScope( double locX, double locY ) {
		// Truncates then wraps by modulo; with a world it must be a SimWorld, and with no world
		// the result is null.
		int row = ( int ) locY % rows;
		int col = ( int ) locX % cols;
		// Simworld cell or bogus cell?
		if (agentworld == null)
			return null;
		return ( ( SimWorld ) agentworld ).cellmatrix.matrix[ row ][ col ].scope;
	}

	public AgentCarrier getCell( double locX, double locY ) {
		// Same indexing as getCellScope, falling back to the bucket grid when there is no world.
		int row = ( int ) locY % rows;
		int col = ( int ) locX % cols;
		// Simworld cell or bogus cell?
		if (agentworld == null)
			return bucket[ row ][ col ];
		return ( ( SimWorld ) agentworld ).cellmatrix.matrix[ row ][ col ];
	}

	public NSScope getNodeScope( double locX ) {
		// The integer part of locX is the node index; a non-null world must be a NetWorld.
		int node = ( int ) locX;
		// no network without a world
		if (agentworld == null)
			return null;
		return ( ( NetWorld ) agentworld ).nodenetwork.nodes[ node ].scope;
	}

	public AgentCarrier getNode( double locX ) {
		int node = ( int ) locX;
		// no network without a world
		if (agentworld == null)
			return null;
		return ( ( NetWorld ) agentworld ).nodenetwork.nodes[ node ];
	}

	public int getCount() {
		return count;
	}

	public int getNextId() {
		return nextId;
	}

	public OutPin[] getOutpins() {
		return outpins;
	}

	// location of the agent with the given id
	public Object getLocation( Number id ) {
		// Null for an id not in the current vector.
		Agent agent = vector.get( id.intValue() );
		return agent == null ? null : agent.location;
	}

	@Override
	public Simulator.SimType getSimType() {
		return Simulator.SimType.AGENTVECTOR;
	}

	public String getCreateBase() {
		return createBase;
	}

	public void resetCreateBase() {
		createBase = null;
	}

	@Override
	public void changeParameter( String pname, Object value ) throws ScriptException {
		// Forwarded to every current agent; agents still queued as births are not reached.
		for ( Capsule agent : vector.values() )
			agent.changeParameter( pname, value );
	}

	public Agent getAgent( Integer taget ) {
		return vector.get( taget );
	}

	public Agent getProto() {
		return proto;
	}

	@Override
	public void findWrapper( String name, ArrayList< Simulator > path ) {
	// Do nothing
	}

	@Override
	public Simulator getImmediateParent() {
		// Agents placed in a SimWorld report it as their immediate parent.
		if (agentworld instanceof SimWorld) {
			return ( SimWorld ) agentworld;
		}
		return super.getImmediateParent();
	}

	public Object getDisplay( int i ) {
		// Looks up a property named from this vector and the index, such as "fish_display_2" for a
		// vector named "fish" and index 2.
		String name = String.format("%s_display_%d", this.getName(), i);
		Capsule parent = (Capsule) this.getParent();
		return parent.get(name);
	}

	public PL_AgentViewerX getDisplay() {
		// Without a display name there is no viewer to return.
		if (display == null)
			return null;
		Capsule parent = (Capsule) this.getParent();
		return (PL_AgentViewerX) parent.getComponent(display);
	}

	private void collide() {
		// Every agent's Collision is cleared first, so only agents hit this step hold a value.
		// Comparing ids visits each pair once, n(n-1)/2 checks for n agents, and touching agents
		// (distance equal to the sum of radii) count as colliding.
		for ( Agent p : vector.values() )
			p.scope.put( "Collision", null );
		// check every pair once
		for ( Agent p : vector.values() )
			for ( Agent c : vector.values() )
				if ( c.getId() > p.getId() ) {
					PVector dir = PVector.sub( c.position, p.position );
					double radius = p.getRadius() + c.getRadius();
					if ( dir.mag() <= radius )
						collisionHandler.accept( p, c, dir, radius );
				}
	}

	private PVector rotate( Double dx, Double dy, Double sin, double cos ) {
		// Rotates (dx, dy) by minus the angle whose sine is sin and cosine is cos. With the heading of
		// dir this lays dir on the +x axis; passing the negated sine turns the result back.
		// Example: dir (0, 2) has heading pi/2, sine 1, cosine 0, so it maps to (2, 0).
		return new PVector( dx * cos + dy * sin, dy * cos - dx * sin );
	}
}
