/*
 * Decides which features and resource limits each licence level gets, from a CSV table read once
 * when the class loads. The static block maps each row by name, then reads column i for the level
 * with ordinal i into a feature set and two limits per level. An instance just binds one level and
 * answers queries against these shared tables.
 */
package nova.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;

public class FeatureControl {
	
	/**
	 * Column order in the CSV must match this declaration order, because a level's ordinal selects
	 * its column.
	 */
	public static enum Level {
                Professional, Academic, Student, Basic
	}
	
	public static enum Feature {
		Metapop, Param, Plugins, Analytics,
                DataSave, Web, GIS, R,
                ThreeD, Viz, AdvPrimop,  VarTimeStep,
                WebTools, Cloud
	}

	/**
	 * Resolved relative to this class's package.
	 */
	private static final String featureFilePath = "resources/featurecontrol0.csv";
	private static HashMap<String, String[]> featureRows = new HashMap<>();
	private static EnumMap<Level, EnumSet<Feature>> featuresByLevel;
	private static EnumMap<Level, Integer> capsuleLimits = new EnumMap<>(Level.class);
	private static EnumMap<Level, Integer> compLimits = new EnumMap<>(Level.class);
	
	private Level level;
	
	 // Read in the table of features on class Load
	 static {
		// Must run before the parsing below, which reads rows by name.
		loadFeatureTable();
		// Parse the table by level
		featuresByLevel = new EnumMap<>(Level.class);
                for (Level lev : Level.values()) {
			int i = lev.ordinal();
			// Read in the capsule, component limits
			capsuleLimits.put(lev, Integer.parseInt(featureRows.get("CapsuleLimit")[i]));
			compLimits.put(lev, Integer.parseInt(featureRows.get("CompLimit")[i]));
			EnumSet<Feature> levelFeatures = EnumSet.noneOf(Feature.class);
			for (Feature feature : Feature.values()) {
				// parseBoolean returns true only for "true", ignoring case; anything else,
				// including " true" with a space, leaves the feature off.
				Boolean featuresOn = Boolean.parseBoolean(featureRows.get(feature.toString())[i]);
				if (featuresOn) levelFeatures.add(feature);
			}
			// Add the feature set to the feature map
			featuresByLevel.put(lev, levelFeatures);
		}
	}
	
	public FeatureControl(Level availableLevel) {
		this.level = availableLevel;
	}
	
	final public boolean hasFeature(Feature reqFeature) {
		return featuresByLevel.get(level).contains(reqFeature);
	}
	
	final public boolean exceedsCapsuleLimit(int numDesiredCapsules) {
		// Get the available capsule limit
		int limit = capsuleLimits.get(level);
		// With a limit of 5, asking for 5 capsules passes and 6 exceeds.
		if (limit == -1) return false;   // -1 corresponds to an unlimited resource count
		return numDesiredCapsules > limit;
	}
	
	final public boolean exceedsCompLimit(int numDesiredComps) {
		// Get the available component limit
		int limit = compLimits.get(level);
		if (limit == -1) return false;   // -1 corresponds to an unlimited resource count
		return numDesiredComps > limit;
	}
	
	private static void loadFeatureTable() {
		try {
			BufferedReader lineReader = new BufferedReader(
                            new InputStreamReader(FeatureControl.class.getResource(featureFilePath).openStream()));
			String lineText = null;
			while ((lineText = lineReader.readLine()) != null) {
				String[] lineItems = lineText.split(",");
				String rowName = lineItems[0].trim();
				// Skips blank rows and the header row.
				if (rowName.length() == 0 || rowName.equals("Feature")) continue;
				// Drops the row name so that index 0 is the first level's column.
				lineItems = Arrays.copyOfRange(lineItems, 1, lineItems.length);
				featureRows.put(rowName, lineItems);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
