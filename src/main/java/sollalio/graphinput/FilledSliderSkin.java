package sollalio.graphinput;

import javafx.scene.Node;
import javafx.scene.control.Slider;
import javafx.scene.control.skin.SliderSkin;

/**
 * Slider skin whose track can be given its own style, e.g. a gradient that fills the track below
 * the norm value in one colour and above it in another.
 */
public class FilledSliderSkin extends SliderSkin
{
	public FilledSliderSkin(Slider slider)
	{
		super(slider);
	}

	/** Sets the inline style of the track (the child with style class "track"). */
	public void setTrackStyle(String css)
	{
		// Only the skin's direct children are searched. If none has the "track" style class, the
		// call changes nothing.
		for (Node node : getChildren())
		{
			if (node.getStyleClass().contains("track"))
			{
				node.setStyle(css);
			}
		}
	}
}
