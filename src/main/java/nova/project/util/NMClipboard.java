package nova.project.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.util.Arrow;
import nova.util.CanvasConnectorManager;
import nova.view.CanvasController;
import nova.view.components.NVComponent;

/**
 * Holds at most one sub-net. Each paste hands it out and keeps a fresh duplicate for the next
 * paste.
 */
public class NMClipboard {
	
	/** When an element is pasted to a canvas, its x displacement will also be increased by XNUDGE. */
	public static final double XNUDGE = 8;
	
	/** When an element is pasted to a canvas, its y displacement will also be increased by YNUDGE. */
	public static final double YNUDGE = 8;
	
	/** Keeps track of the subnet that will be added to the canvas when paste is hit. */
	private SubNet clipBoard = null;
	
	/** Flush the old clipboard contents and replace them with the given elements. */
	public void setContents(Collection<NVComponent<?>> views, MainApp mainApp) {
		// Components of the replaced contents are unregistered before they are dropped.
		if (clipBoard != null) {
			clipBoard.cleanup();
		}
		clipBoard = new SubNet(views, mainApp);
	}
	
	/** Duplicate the subnet and store it in the clipboard, then return a new version of the subnet.  To be called during paste. */
	public SubNet copyContents(MainApp mainApp) {
		if (clipBoard == null) {
			return null;
		}
		// The stored sub-net is returned and a duplicate offset by (XNUDGE, YNUDGE) takes its
		// place. Successive pastes therefore land at +0, +8, +16 ... in both x and y.
		SubNet res = clipBoard;
		clipBoard = clipBoard.duplicate(mainApp);
		clipBoard.nudge(XNUDGE, YNUDGE);
		res.setMainApp(mainApp);
		return res;
	}
	
	public SubNet getContents() {
		return clipBoard;
	}
	
	/** Get the main application behind the contents of the clipboard. */
	public MainApp getMainApp() {
		// Contents must have been set first; on an empty clipboard this throws
		// NullPointerException.
		return clipBoard.mainApp;
	}
	
	/** Get the component in this sub-net that is identified by the given unique name. */
	public Object nameToComp(String name) {
		if (clipBoard == null) {
			return null;
		} else {
			return clipBoard.nameToComp(name);
		}
	}
	
	/** Retains references to all or part of the model tree and any connections that touch the sub-net. */
	public static class SubNet {
		
		/** Which components are included in the sub-net. */
		private ArrayList<NMComponent<?>> models;
		
		/** All arrows that have at least one end in the subnet. */
		private Set<Arrow> arrows;
		private MainApp mainApp;
		private CanvasController canvas;
		private CanvasConnectorManager connect;
		
		public SubNet(ArrayList<NMComponent<?>> models, Set<Arrow> arrows, MainApp mainApp) {
			this.models = models;
			this.arrows = arrows;
			this.mainApp = mainApp;
			canvas = mainApp.getCanvas();
			connect = canvas.getConnectorManager();
		}
		
		/** Construct the container for contents that can be pasted at a later time.
		 * @param vcomps The views of the top-level components to be stored. */
		public SubNet(Collection<NVComponent<?>> vcomps, MainApp mainApp) {
			models = new ArrayList<>();
			for (NVComponent<?> vcomp : vcomps) {
				models.add(vcomp.getModel());
			}
			this.mainApp = mainApp;
			canvas = mainApp.getCanvas();
			connect = canvas.getConnectorManager();
			// Must come after models and connect are set, since it filters the manager's
			// connections against models.
			initArrows();
		}

		/** Move the components and arrows of this sub-net to the given main application. */
		public void setMainApp(MainApp mainApp) {
			// Nothing is moved when the sub-net already belongs to this application.
			if (this.mainApp == mainApp) {
				return;
			}
			for (NMComponent<?> model : models) {
				model.setMainApp(mainApp);
			}
			for (Arrow a : arrows) {
				a.setCanvasConnectorManager(mainApp.getCanvas().getConnectorManager());
			}
		}
		
		/** To be called if this sub-net will definitely not be used, including unregistering its components. */
		public void cleanup() {
			for (NMComponent<?> model : models) {
				model.unregister();
			}
		}
		
		private void initArrows() {
			// An arrow is kept if either end lies in the sub-net, so connections leading out of it
			// are kept too.
			Arrow[] arrs = connect.getAllConnections().stream().filter(a -> {
				if (!models.contains(a.getSource()) && !models.contains(a.getTarget())) {
					return false;
				} else {
					return true;
				}
			}).toArray(Arrow[]::new);
			arrows = new HashSet<>();
			arrows.addAll(Arrays.asList(arrs));
		}
		
		/** Make a nearly identical copy of this subnet, except that the names are altered to prevent conflicts. */
		public SubNet duplicate(MainApp mainApp) {
			ArrayList<NMComponent<?>> models = new ArrayList<>();
			Set<Arrow> nArrs = new HashSet<>();
			// sort by component type before duplicating
			this.models.sort((c1, c2) -> c1.componentType().ordinal() - c2.componentType().ordinal());
			
			// duplicate the models
			HashMap<NMComponent<?>, NMComponent<?>> oldToNew = new HashMap<>();
			HashMap<String, String> renames = new HashMap<>();
			// After the sort, types with lower ordinals are duplicated first and recorded in
			// oldToNew, which each later duplicate receives. The sort reorders this sub-net's own
			// list in place.
			for (NMComponent<?> model : this.models) {
				// Each duplicate receives the current capsule's components so that its name does
				// not clash with existing ones.
				NMComponent<?> dup = model.duplicate(mainApp.getCurrentCapsule().getComponents(), oldToNew);
				oldToNew.put(model, dup);
				renames.put(model.getName(), dup.getName());
				models.add(dup);
			}
			
			// fill in the connection targets using the new names
			for (NMComponent<?> model : models) {
				// Runs only after every model has been duplicated, so renames holds every
				// old-to-new name pair.
				model.reTool(renames);
			}
			
			// duplicate the arrows
			for(Arrow a : arrows) {
				// Arrows come last so that oldToNew already covers every duplicated component.
				nArrs.add(a.duplicate(oldToNew));
			}
			
			return new SubNet(models, nArrs, mainApp);
		}
		
		/** Move the contents of this subnet by (dx, dy) units. */
		public void nudge(double dx, double dy) {
			for (NMComponent<?> m : models) {
				m.nudge(dx, dy);
			}
			for (Arrow a : arrows) {
				a.nudge(dx, dy);
			}
		}
		
		/** Get the views of the components in this subnet. */
		public Collection<NVComponent<?>> getViews() {
			Collection<NVComponent<?>> vcomps = new ArrayList<>();
			for (NMComponent<?> model : models) {
				vcomps.add(model.getView());
			}
			return vcomps;
		}
		
		/** Get the arrows that have at least one end on a component inside the sub-net. */
		public Set<Arrow> getArrows() {
			return arrows;
		}
		
		/** Get the component in this sub-net that is identified by the given unique name. */
		public Object nameToComp(String name) {
			// The first model with a matching name wins; null when none matches.
			for (NMComponent<?> model : models) {
				if (model.getName().equals(name)) {
					return model;
				}
			}
			return null;
		}
	}
}
