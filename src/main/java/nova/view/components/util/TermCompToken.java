/*
 * Shows a terminal component's pin number as a small label on the token. init fetches the NVTerm
 * model and creates a 9-point label. getPinNo then places the label, and it can be called again to
 * refresh it. The showMode listener reapplies the same padding, with 12 more at the bottom while
 * the title is shown.
 */
package nova.view.components.util;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.text.Font;

import nova.model.components.NMTerm;
import nova.view.components.NVComponent;
import nova.view.components.NVTerm;

/**
 * Token for a terminal component
 */
public class TermCompToken extends CompToken {

    private Label val;
    private NMTerm model;

    public TermCompToken(NVComponent<?> comp, Image image, String name, Double cx, Double cy) {
        this(comp,image,name,cx,cy,null);
    }

    public TermCompToken(NVComponent<?> comp, Image image, String name, Double cx, Double cy, String id) {
        super(comp, image, name, cx, cy, id);
        this.showMode.addListener( (observable, oldValue, newValue) -> {
            // A shown title pushes the label up by 12 more pixels of bottom padding.
            int titleOffset = newValue ? 12 : 0;
            Integer pinNo = model.getPinNo();
            if (model.isInpin()) {
                // Input pins pad on the right and output pins on the left. One-digit numbers get
                // more room: input pin 7 gets 3, input pin 12 gets 0.
                val.setPadding( new Insets( 0,pinNo < 10 ? 3 : 0,16 + titleOffset,0 ) );
            } else {
                val.setPadding( new Insets( 0,0,16 + titleOffset,pinNo < 10 ? 5 : 1 ) );
            }
        } );
    }

    @Override
    protected void init() {
        super.init();
        model = ((NVTerm) comp).getModel();
        val = new Label();
        val.fontProperty().setValue(new Font(9));

        getPinNo();   // create pin label

    }

    public void cleanup() {
    }


    public void getPinNo() {
        // The label is removed first, so repeated calls never add it twice. A negative number
        // leaves it removed.
        getChildren().remove(val);
        Integer pinNo = model.getPinNo();
        if (pinNo < 0) return;   // negative means no pin number to show

        val.setText(pinNo.toString());
        if (model.isInpin() ) {
            val.setPadding(new Insets(0,pinNo < 10 ? 3 : 0,16,0));
        } else {
            val.setPadding(new Insets(0,0,16,pinNo < 10 ? 5 : 1 ));
        }
        getChildren().addAll(val);
    }



}
