/*
 * Draws directed links between cells of a grid network panel onto a JavaFX canvas. The static
 * factories pick a subclass: one of eight compass-direction arrows from integer grid positions, or
 * Generic from string cell ids. Both constructors turn a grid row and column into the pixel centre
 * of that cell. A caller sets the graphics context, and optionally a colour, then calls render.
 * render applies the stroke settings and passes the target node's radius to the subclass's
 * myRender, so the head stops short of the target circle. pickEm maps a mouse point to a direction
 * class around the shared centre unitXY.
 */
package MIRITO.comp.plugin.jfx.util;

import static java.lang.Math.*;

import MIRITO.comp.plugin.jfx.AgentCellNetPane;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

public abstract class ArrowMaker {
	/**
	 * fudge (about 0.707) splits a radius into equal x and y offsets for the diagonal tips. With
	 * multiplier 1, every scol+multiplier*(tip-scol) term reduces to the tip itself. barRatio
	 * places the diagonal head's base corners, and NSEW scales the half-width of straight heads.
	 */
	private static final double
		fudge=sin(PI/4), multiplier=1f, barRatio=.75, NSEW=.5,LINEWIDTH=2.0;
	/**
	 * Shared by all arrows and read by pickEm as the centre coordinate it measures mouse positions
	 * against; it is set from outside this class.
	 */
	public static double unitXY;
	/**
	 * minarrow is the smallest half-width of a straight head, minarrow1 is the head length used
	 * for diagonals and is folded into the straight ones, and selectThreshold is the pixel
	 * tolerance in pickEm.
	 */
	protected final static int minarrow=4,minarrow1=9,selectThreshold=8;
	
	protected AgentCellNetPane.NetPanel panel;
	protected int source,target;
	
	/**
	 * leftX through tipX are scratch values rewritten by each myRender. srow, scol, trow and tcol
	 * are pixel centres, with rows as y and columns as x.
	 */
	protected double 
		strength,
		leftX,rightX, tipY,topY,bottomY, tipX,srow,scol,trow,tcol;
	
	protected Integer targetId; protected double lineWidth=LINEWIDTH; 
	protected Color colr=Color.BLACK; protected GraphicsContext g2;
		
	public ArrowMaker(final AgentCellNetPane.NetPanel panel, 	int source, int target, 
			int srow,int scol, int trow,int tcol) {
		this.panel=panel;
		this.source=source;		this.target=target;
		// Cell centre in pixels: row 3 with a unit of 10 gives 3*10+5 = 35.
		this.srow=srow*panel.getUnit()+panel.getUnit()/2.0;	
		this.scol=scol*panel.getUnit()+panel.getUnit()/2.0;
		this.trow=trow*panel.getUnit()+panel.getUnit()/2.0;
		this.tcol=tcol*panel.getUnit()+panel.getUnit()/2.0;
		this.targetId=target;
	}	

	public ArrowMaker(final AgentCellNetPane.NetPanel panel, 
			int source, int target, String srcId, String tgtId) {
		this.panel=panel;
		this.source=source;
		this.target=target;
		// Cell ids are parsed into [row, column] pairs, then mapped to centres as in the other
		// constructor.
		Integer[] srcCoord=AgentCellNetPane.idToCoords(srcId),tgtCoord=AgentCellNetPane.idToCoords(tgtId);
		this.srow=srcCoord[0]*panel.getUnit()+panel.getUnit()/2.0;
		this.scol=srcCoord[1]*panel.getUnit()+panel.getUnit()/2.0;
		this.trow=tgtCoord[0]*panel.getUnit()+panel.getUnit()/2.0;
		this.tcol=tgtCoord[1]*panel.getUnit()+panel.getUnit()/2.0;
		this.targetId=target;
		// Id-based links default to a thin light grey line.
		this.colr=Color.rgb(180, 180, 180); 
		this.lineWidth=0.15;
	}

	public void setColor(Color c) {colr=c;};
	public void setGraphicsContext(GraphicsContext g2) {this.g2=g2;};	

	public double getStrength() {return strength;}
	public void setStrength(double s) {strength=s;}

	public abstract void myRender(double radius);

	/**
	 * setGraphicsContext must have been called first. The target's radius comes from the panel's
	 * id-to-node map, so targetId must have a node there.
	 */
	public void render() {
		g2.setStroke(colr);		g2.setFill(colr);
		g2.setLineWidth(lineWidth);
		myRender(((AgentCellNetPane.NetNode) panel.getIdToNNode().get(targetId)).radius);	 		
	}

	public static ArrowMaker createArrow(AgentCellNetPane.NetPanel panel, 
			int source, int target, 
			String srcIdx, String tgtIdx, boolean link) {
		return new Generic(panel,source,target, srcIdx, tgtIdx, link);
	}

	/**
	 * Rows grow downward, so srow>trow means the target is above: srow 5, trow 3 in the same
	 * column gives N. Equal cells match no case and return null.
	 */
	public static ArrowMaker createArrow(AgentCellNetPane.NetPanel panel, 
			int source, int target, int srow,int scol, int trow,int tcol) {
		if (srow>trow && scol==tcol) return new N(panel,source,target, srow,scol,trow,tcol);
		if (srow>trow && scol<tcol) return new NE(panel,source,target, srow,scol,trow,tcol);
		if (srow==trow && scol<tcol) return new E(panel,source,target, srow,scol,trow,tcol);
		if (srow<trow && scol<tcol) return new SE(panel,source,target, srow,scol,trow,tcol);
		if (srow<trow && scol==tcol) return new S(panel,source,target, srow,scol,trow,tcol);
		if (srow<trow && scol> tcol) return new SW(panel,source,target, srow,scol,trow,tcol);
		if (srow==trow && scol>tcol) return new W(panel,source,target, srow,scol,trow,tcol);
		if (srow>trow && scol>tcol) return new NW(panel,source,target, srow,scol,trow,tcol);
		return null;
	}

	/**
	 * Tests the vertical and horizontal bands first, then the two diagonals. With unitXY 20, the
	 * point (21, 5) is within 8 of the vertical line and above it, so the result is N. The point
	 * (30, 10) misses both bands, but |10 + -10| = 0 < 8 on the anti-diagonal, with x to the right
	 * and y above, so the result is NE. Points outside all bands give null.
	 */
	public static Class<? extends ArrowMaker>
	pickEm(double mx,double y) {
		if (Math.abs(mx-unitXY)<selectThreshold && y<=unitXY) return N.class;
		if (Math.abs(mx-unitXY)<selectThreshold && y>unitXY) return S.class;
		if (Math.abs(y-unitXY)<selectThreshold && mx<unitXY) return W.class;
		if (Math.abs(y-unitXY)<selectThreshold && mx>=unitXY) return E.class;
		if (mx<unitXY && y<unitXY && Math.abs(mx-y)<selectThreshold) return NW.class;
		if (mx>=unitXY && y>=unitXY && Math.abs(mx-y)<selectThreshold) return SE.class;
		if (mx>=unitXY && y<unitXY && Math.abs((mx-unitXY)+(y-unitXY))<selectThreshold) return NE.class;
		if (mx<unitXY && y>=unitXY && Math.abs((mx-unitXY)+(y-unitXY))<selectThreshold) return SW.class;
		return null;
	}

	public static class Generic extends ArrowMaker {
		private boolean lsink;
		public Generic(final AgentCellNetPane.NetPanel panel,int source, int target, 
				String srcIdx, String tgtIdx, boolean sink) {
			super(panel, source, target, srcIdx, tgtIdx);
			lsink=sink;
		}

		/**
		 * Only sink links are drawn, as a plain line of width 2.5 with no head; otherwise nothing
		 * is painted.
		 */
		public void  myRender(double radius) {
			if (lsink) {
				g2.setLineWidth(2.5);
				g2.strokeLine(scol, srow, tcol,trow);
			}
		}	//GenericMyRender
	}

	public static class NW extends ArrowMaker {
		public NW(final AgentCellNetPane.NetPanel panel,
				int source, int target, int srow,int scol, int trow,int tcol) {
			super(panel, source, target, srow,scol, trow, tcol );
		}
		public void  myRender(double radius) {
			// The tip sits on the target circle at 45° toward the source, down-right of the
			// target. With multiplier 1 both max calls pick tip+9, so the base corners become
			// (tip+9, tip+2.25) and (tip+2.25, tip+9). The shaft ends at their midpoint, tip+5.625
			// on each axis.
			double radj=radius*fudge;
			double tipX0=tcol+radj, tipY0=trow+radj;				
			double leftX0=	max(scol+multiplier*(tipX0-scol), tipX0+minarrow1);
			double rightY0=max(srow+multiplier*(tipY0-srow), tipY0+minarrow1);			
			leftX=leftX0;
			bottomY=rightY0+barRatio*(tipY0-rightY0);
			rightX=leftX0+barRatio*(tipX0-leftX0);
			topY=rightY0;
			g2.strokeLine(scol,srow, (leftX+rightX)/2.,(bottomY+topY)/2.);
			g2.fillPolygon(new double[] {leftX,tipX0,rightX}, new double[] {bottomY,tipY0,topY},3);
			g2.strokePolygon(new double[] {leftX,tipX0,rightX}, new double[] {bottomY,tipY0,topY},3);
		}
	}

	public static class W extends ArrowMaker {
		public W(final AgentCellNetPane.NetPanel panel,
				int source, int target, int srow,int scol, int trow,int tcol) {
			super(panel, source, target, srow,scol,trow,tcol);
		}
		public void  myRender(double radius) {
			// The tip lands 2 px right of the target circle. tipX works out to tipX0+7, and the
			// head half-width is max(4, 3.5) = 4.
			double tipX0=tcol+radius+2;
			tipX=	scol+multiplier*(tipX0-scol+minarrow1-2);
			topY=	srow-max(minarrow,NSEW*(tipX-tipX0));
			bottomY=srow+max(minarrow,NSEW*(tipX-tipX0));
			g2.strokeLine(scol, srow, tipX,trow);
			g2.fillPolygon(new double[] {tipX,tipX0,tipX}, new double[] {topY,trow,bottomY},3);
			g2.strokePolygon(new double[] {tipX,tipX0,tipX}, new double[] {topY,trow,bottomY},3);
		}
	}

	public static class SW extends ArrowMaker {
		public SW(final AgentCellNetPane.NetPanel panel,
				int source, int target, int srow,int scol, int trow,int tcol) {
			super(panel, source, target, srow,scol,  trow,tcol);
		}
		public void  myRender(double radius) {
			double radj=radius*fudge,
				tipX0=tcol+radj,tipY0=trow-radj;					
			double leftX0=	max(scol+multiplier*(tipX0-scol), tipX0+minarrow1);
			double rightY0=min(srow+multiplier*(tipY0-srow), tipY0-minarrow1);
			leftX=leftX0;
			bottomY=rightY0+barRatio*(tipY0-rightY0);
			rightX=leftX0+barRatio*(tipX0-leftX0);
			topY=rightY0;
			g2.strokeLine(scol,srow, (leftX+rightX)/2.,(bottomY+topY)/2.);
			g2.fillPolygon(new double[] {leftX,tipX0,rightX}, new double[] {bottomY,tipY0,topY},3);
			g2.strokePolygon(new double[] {leftX,tipX0,rightX}, new double[] {bottomY,tipY0,topY},3);
		}
	}

	public static class S extends ArrowMaker {
		public S(final AgentCellNetPane.NetPanel panel,
				int source, int target, int srow,int scol,	int trow,int tcol) {
			super(panel, source, target, srow,scol, trow,tcol);
		}
		public void  myRender(double radius) {
			// The tip stops 3 px above the target circle. tipY is tipY0-5, giving a 5 px long head
			// with half-width max(4, 2.5) = 4.
			double tipY0=trow-radius-3;
			tipY=srow+multiplier*(tipY0-srow-5);
			leftX=scol-max(minarrow,NSEW*(tipY0-tipY));
			rightX=scol+max(minarrow,NSEW*(tipY0-tipY));
			g2.strokeLine(scol, srow,tcol, tipY);
			g2.fillPolygon(new double[] {leftX,tcol,rightX},new double[] {tipY,tipY0,tipY},	3);
			g2.strokePolygon(new double[] {leftX,tcol,rightX},new double[] {tipY,tipY0,tipY},	3);
		}
	} //SOUTH

	public static class SE extends ArrowMaker {
		public SE(final AgentCellNetPane.NetPanel panel,
				int source, int target, int srow,int scol, int trow,int tcol) {
			super(panel, source, target, srow,scol, trow, tcol);
		}
		public void  myRender(double radius) {
			double radj=radius*fudge,
				tipX0=tcol-radj,tipY0=trow-radj;							
			double leftX0=	min(scol+multiplier*(tipX0-scol), tipX0-minarrow1);
			double rightY0=min(srow+multiplier*(tipY0-srow), tipY0-minarrow1);			
			leftX=leftX0;
			bottomY=rightY0+barRatio*(tipY0-rightY0);
			rightX=leftX0+barRatio*(tipX0-leftX0);
			topY=rightY0;
			g2.strokeLine(scol,srow, (leftX+rightX)/2.,(bottomY+topY)/2.);
			g2.fillPolygon(new double[] {leftX,tipX0,rightX}, new double[] {bottomY,tipY0,topY},3);
			g2.strokePolygon(new double[] {leftX,tipX0,rightX}, new double[] {bottomY,tipY0,topY},3);
		}
	}

	public static class E extends ArrowMaker {
		public E(final AgentCellNetPane.NetPanel panel,
				int source, int target, int srow,int scol, int trow,int tcol) {
			super(panel, source, target, srow,scol, trow,tcol);
		}
		public void  myRender(double radius) {
			// Mirror of W: the tip is 2 px left of the circle, the head base is at tipX0-7, and
			// the half-width is 4.
			double tipX0=tcol-radius-2;
			tipX=	scol+multiplier*(tipX0-scol-minarrow1+2);
			topY=	srow-max(minarrow,NSEW*(tipX0-tipX));
			bottomY=srow+max(minarrow,NSEW*(tipX0-tipX));
			g2.strokeLine(scol, srow, tipX,trow);
			g2.fillPolygon(new double[] {tipX,tipX0,tipX}, new double[] {topY,trow,bottomY},3);
			g2.strokePolygon(new double[] {tipX,tipX0,tipX}, new double[] {topY,trow,bottomY},3);
		}
	}

	public static class NE extends ArrowMaker {
		public NE(final AgentCellNetPane.NetPanel panel,
				int source, int target, int srow,int scol, int trow,int tcol) {
			super(panel, source, target, srow,scol, trow,tcol);
		}
		public void  myRender(double radius) {
			// NE draws at width 2 whatever lineWidth render set.
			g2.setLineWidth(2.);
			double radj=radius*fudge,
				tipX0=tcol-radj,tipY0=trow+radj;								
			double leftX0=	min(scol+multiplier*(tipX0-scol), tipX0-minarrow1);
			double rightY0=max(srow+multiplier*(tipY0-srow), tipY0+minarrow1);
			leftX=leftX0;
			bottomY=rightY0+barRatio*(tipY0-rightY0);
			rightX=leftX0+barRatio*(tipX0-leftX0);
			topY=rightY0;
			g2.strokeLine(scol,srow, (leftX+rightX)/2.,(bottomY+topY)/2.);
			g2.fillPolygon(new double[] {leftX,tipX0,rightX}, new double[] {bottomY,tipY0,topY},3);
			g2.strokePolygon(new double[] {leftX,tipX0,rightX}, new double[] {bottomY,tipY0,topY},3);
		}
	}
	
	public static class N extends ArrowMaker {
		public N(final AgentCellNetPane.NetPanel panel,
				int source, int target, int srow,int scol, int trow,int tcol) {
			super(panel, source, target, srow,scol,	trow,tcol);
		}

		public void  myRender(double radius) {
			// Mirror of S: the tip is 3 px below the circle and the head base is at tipY0+5.
			double tipY0=trow+radius+3;
			tipY=srow+multiplier*(tipY0-srow+minarrow1-4);
			leftX=scol-max(minarrow,NSEW*(tipY0-tipY));
			rightX=scol+max(minarrow,NSEW*(tipY0-tipY));
			g2.strokeLine(scol, srow,tcol, tipY);
			g2.strokeLine(scol, srow,tcol, tipY);
			g2.fillPolygon(new double[] {leftX,tcol,rightX},	new double[] {tipY,tipY0,tipY},	3);
			g2.strokePolygon(new double[] {leftX,tcol,rightX},	new double[] {tipY,tipY0,tipY},	3);
			
		}
	} //NORTH

}//ARROW
