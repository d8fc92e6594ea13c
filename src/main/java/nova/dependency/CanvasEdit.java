/*
 * Defines the undoable canvas actions that UndoController records in its Swing UndoManager: moves,
 * connector additions and removals, flow plugging, component creation, deletion and paste, and
 * groups of these. Each undo and redo calls the Swing base method first, which throws if the edit
 * is not in the right state, then changes the model or canvas. Each edit must be bound to the app
 * before it is undone or redone, because bind supplies the canvas controller and history.
 * ComponentEdit also fills its clipboard at bind time, and redo restores components from that
 * clipboard.
 */
package nova.dependency;

import java.util.ArrayList;
import java.util.Collection;

import javafx.scene.Node;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

import nova.MainApp;
import nova.model.components.ConnectorSource;
import nova.model.components.NMConnectorTarget;
import nova.model.components.NMFlow;
import nova.model.components.NMState;
import nova.project.util.NMClipboard;
import nova.util.CanvasConnectorManager;
import nova.util.CanvasCurve;
import nova.view.CanvasController;
import nova.view.components.NVComponent;
import nova.view.components.util.CloudToken;

/**
 * This class serves as an abstract refinement of the Swing UndoableEdit to interface
 * easily with Numerus GUI-related classes. The UndoController marshals instances of this
 * class for execution or reversal when specific canvas-related user actions occur.
 */
public abstract class CanvasEdit extends AbstractUndoableEdit {
    /**
     * UndoManager undoes insignificant edits together with the next significant one, so a false
     * value merges this edit into that step.
     */
    private boolean significant = true;

    protected UndoController.UndoHistory undoManager;
    protected CanvasController canvasController;

    public void setSignificant(boolean p) {
        significant = p;
    }

    @Override
    public boolean isSignificant() {
        return significant;
    }

    /**
     * Gives access to the canvas and history; UndoController calls this before adding an edit.
     */
    public void bind(MainApp app) {
        canvasController = app.getCanvas();
        undoManager = app.getActionManager().getHistory();
    }

    /**
     * Represents bead movement on the workspace.
     * @see MoveEdit
     */
    public static final class BeadMoveEdit extends MoveEdit {
        private CanvasCurve.Bead bead;

        /**
         * Passes a null node so MoveEdit's relocate is skipped and only the bead is repositioned.
         */
        public BeadMoveEdit(CanvasCurve.Bead bead, Point fromPos, Point toPos) {
            super(null, fromPos, toPos);
            this.bead = bead;
        }

        @Override
        public final void undo() {
            super.undo();
            bead.setCenterXY(fromPosition.xCoord, fromPosition.yCoord);
        }

        @Override
        public final void redo() {
            super.redo();
            bead.setCenterXY(toPosition.xCoord, toPosition.yCoord);
        }
    }

    /**
     * Represents widget location change on the workspace.
     */
    public static class MoveEdit extends CanvasEdit {
        protected Node node;
        protected Point fromPosition;
        protected Point toPosition;

        /**
         * Positions are layout coordinates; undo restores fromPos and redo reapplies toPos.
         */
        public MoveEdit(Node n, Point fromPos, Point toPos) {
            node = n;
            fromPosition = fromPos;
            toPosition = toPos;
        }

        private Point getToPosition() {
            return toPosition;
        }

        private Point getFromPosition() {
            return fromPosition;
        }

        private Node getNode() {return node;}

        @Override
        public void undo() {
            super.undo();
            // The node can be null for bead moves, or after FlowConnectionEdit retargets it with a
            // null token.
            if (node != null) node.relocate(fromPosition.xCoord, fromPosition.yCoord);
        }

        @Override
        public void redo() {
            super.redo();
            if (node  != null) node.relocate(toPosition.xCoord, toPosition.yCoord);
        }

        @Override
        public String getPresentationName() {
            // UndoManager prefixes this in menus, producing text such as "Undo Move".
            return "Move";
        }


    }

    /**
     * Represents connector deletions
     */
    public static final class RemoveConnectorEdit extends CanvasEdit {

        private ConnectorSource connectorSource;
        private NMConnectorTarget<?> connectorTarget;
        private CanvasConnectorManager.Locus locus;

        /**
         * redo removes the dependency and undo restores it, the reverse of AddConnectorEdit.
         */
        public RemoveConnectorEdit(ConnectorSource src, NMConnectorTarget<?> tgt, CanvasConnectorManager.Locus loc) {
            connectorSource = src;
            connectorTarget = tgt;
            locus = loc;
        }

        @Override
        final public void undo() {
            super.undo();
            // Do the inverse operation on the model
            connectorTarget.ueAddDependency(connectorSource, locus);
            // touch is called after every dependency change in both directions.
            connectorTarget.touch();
        }

        @Override
        final public void redo() {
            super.redo();
            connectorTarget.ueRemoveDependency(connectorSource, locus);
            connectorTarget.touch();
        }

        @Override
        final public String getPresentationName() {
            return "Delete Connector";
        }
    }

    /**
     * Represents connector additions
     */
    public static final class AddConnectorEdit extends CanvasEdit {

        private ConnectorSource connectorSource;
        private NMConnectorTarget<?> connectorTarget;
        private CanvasConnectorManager.Locus locus;

        public AddConnectorEdit(ConnectorSource src, NMConnectorTarget<?> tgt, CanvasConnectorManager.Locus loc) {
            connectorSource = src;
            connectorTarget = tgt;
            locus = loc;
        }

        @Override
        final public void undo() {
            super.undo();
            // Do the inverse operation on the model
            connectorTarget.ueRemoveDependency(connectorSource, locus);
            connectorTarget.touch();
        }

        @Override
        final public void redo() {
            super.redo();
            connectorTarget.ueAddDependency(connectorSource, locus);
            connectorTarget.touch();
        }

        @Override
        final public String getPresentationName() {
            return "Add Connector";
        }
    }


    /**
     * Represents flow connections to/from states
     */
    public static final class FlowConnectionEdit extends CanvasEdit {
        private NMFlow flow;                // flow to (un)plug
        private NMState state;              // state to/from connect
        private CanvasConnectorManager.FlowDirection direction;

        public FlowConnectionEdit(NMFlow f, NMState s, CanvasConnectorManager.FlowDirection d) {
            flow = f;
            state = s;
            direction = d;
        }

        @Override
        final public void undo() {
            super.undo();
            // Undo severs the connection on the recorded side and keeps the token the flow
            // returns.
            CloudToken oldSrc = direction == CanvasConnectorManager.FlowDirection.Out ?
                    flow.setOutFlowNoEdit(null) :       // Sever the outflow connection
                    flow.setInFlowNoEdit(null);         // Sever the inflow connection
            setPendingToken(oldSrc);
        }

        @Override
        final public void redo() {
            super.redo();
            // Plugging the flow into the state also returns a token, which is handed to the
            // pending move.
            CloudToken oldSrc = direction == CanvasConnectorManager.FlowDirection.Out ?
                    flow.setOutFlowNoEdit(state) :       // Plug into the outflow
                    flow.setInFlowNoEdit(state);         // Plug into the inflow;
            setPendingToken(oldSrc);
        }

        // Point the pending move edit, if any, at the token returned by the flow
        private void setPendingToken(CloudToken oldToken) {
            // Asks the history for the edit next in line for undo; only a MoveEdit there has its
            // node replaced, so a later undo of that move relocates the new token.
            UndoableEdit moveEdit = undoManager.editToBeUndone();
            if (moveEdit instanceof MoveEdit) {
                ((MoveEdit) moveEdit).node = oldToken;

            }
        }

        @Override
        final public String getPresentationName() {
            return "Flow Connection";
        }
    }

    /**
     * Represents component addition on the workspace.
     */
    public static final class NewComponentEdit extends ComponentEdit {

        /**
         * The list starts empty and receives the component before bind runs, so the clipboard
         * captured at bind holds it.
         */
        public NewComponentEdit(NVComponent<?> c) {
            super(new ArrayList<>());
            components.add(c);
        }

        @Override
        final public void undo() {
            super.undo();
            // Undo deletes the component, and redo restores it from the clipboard filled at bind
            // time.
            canvasController.delete(components);

        }

        @Override
        final public void redo() {
            super.redo();
            canvasController.undelete(clipboard);
        }

        @Override
        final public String getPresentationName() {
            return "New Component";
        }
    }

    /**
     * Represents component deletion on the workspace.
     */
    public static final class DeletionEdit extends ComponentEdit {
        /**
         * The inverse of NewComponentEdit: redo deletes, undo restores from the clipboard.
         */
        public DeletionEdit(Collection<NVComponent<?>> components) {
            super(components);
        }

        @Override
        final public void undo() {
            super.undo();
            canvasController.undelete(clipboard);
        }

        @Override
        final public void redo() {
            super.redo();
            canvasController.delete(components);
        }

        @Override
        final public String getPresentationName() {
            return "Deletion";
        }
    }

    /**
     * Represents component paste actions on the workspace.
     */
    public static final class PasteEdit extends ComponentEdit {
        /**
         * Behaves like NewComponentEdit for a whole group of pasted components.
         */
        public PasteEdit(Collection<NVComponent<?>> components) {
            super(components);

        }

        @Override
        final public void undo() {
            super.undo();
            canvasController.delete(components);
        }

        @Override
        final public void redo() {
            super.redo();
            canvasController.undelete(clipboard);
        }

        @Override
        final public String getPresentationName() {
            return "Paste";
        }
    }

    /**
     * The parent class of any operations on the workspace that involve adding or removing
     * widgets to/from the canvas.
     */
    public static abstract class ComponentEdit extends CanvasEdit {
        protected Collection<NVComponent<?>> components;
        protected NMClipboard clipboard;

        protected ComponentEdit(Collection<NVComponent<?>> comps) {
            // Created empty here so that bind can fill it once the app is known.
            clipboard = new NMClipboard();
            components = comps;
        }

        /**
         * Final so every subclass captures its components into the clipboard at bind time.
         */
        @Override
        final public void bind(MainApp app) {
            super.bind(app);
            clipboard.setContents(components, app);
        }
    }


    /**
     * Represents a compound set of edits on the workspace.
     */
    public static final class CompoundEdit extends CanvasEdit {
        private Collection<CanvasEdit> edits;

        /**
         * Binds each contained edit at construction because the contained edits never pass through
         * UndoController.addEdit themselves.
         */
        public CompoundEdit(Collection<CanvasEdit> edits, MainApp app) {
            super();
            this.edits = edits;
            // Bind each contained edit
            for (CanvasEdit edit : edits) edit.bind(app);
        }

        @Override
        final public void undo() {
            super.undo();
            ArrayList<CanvasEdit> ordered = new ArrayList<>(edits);
            // Reverses in the opposite order to redo, e.g. edits A, B, C replay as A, B, C and
            // undo as C, B, A; this relies on the collection iterating in a stable order.
            for (int i = ordered.size() - 1; i >= 0; i--) ordered.get(i).undo();
        }

        @Override
        final public void redo() {
            super.redo();
            for (CanvasEdit edit : edits) edit.redo();
        }

        @Override
        final public void setSignificant(boolean b) {
            // Propagates the flag so that contained edits agree with the group.
            super.setSignificant(b);
            for (CanvasEdit edit : edits) edit.setSignificant(b);
        }

        @Override
        final public String getPresentationName() {
            // An empty group has no name; otherwise the first edit's name stands for the whole
            // group, e.g. a deletion followed by a move shows as "Deletion".
            if (edits.isEmpty()) return "";
            return edits.iterator().next().getPresentationName();
        }
    }
}
