package MIRITO.comp;

import MIRITO.NSScope;

import java.util.ArrayList;
import java.util.HashMap;

//  AGGREGATOR is an abstract clas built on Simulator
//  Thsi abstract class is meant to capture features
//  that are common to the aggregation of change
//  receiver evaluations (ChangeRosters) and
//  Modulators.
//        

public abstract class Aggregator<T> extends Simulator {
	// changes = [change->[ChangeRoster Ids...]...]
	protected HashMap<String, ArrayList<T>> changes = new HashMap<>();
	// changeScope = [changes->changeScope]
	protected HashMap<T, NSScope> changeScope = new HashMap<>();
	
	public Aggregator(String name) {
		super(name);
	}
	/**
	 * This returns the live map, so callers' edits change this aggregator.
	 */
	public HashMap<String, ArrayList<T>> getChanges() {
		return changes;
	}

	/**
	 * This also returns the live map.
	 */
	public HashMap<T, NSScope> getChangeScope() {
		return changeScope;
	}

}
