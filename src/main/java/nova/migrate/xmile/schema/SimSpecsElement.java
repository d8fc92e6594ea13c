/*
 * Holds simulation timing read from the sim_specs element: start, stop and the dt step, with
 * method, time units and run kept as raw values. The field initializers supply 0, 100 and a 0.1
 * step, and they stay in place when the matching elements are absent. toClockParams passes the
 * three numbers on to NMClockParams.
 */
package nova.migrate.xmile.schema;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import nova.project.NMClockParams;

@XmlType(name = "sim_specs", namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
public final class SimSpecsElement {

	@XmlAttribute
	private String method;

	@XmlAttribute(name = "time_units")
	private String timeUnits;

	@XmlAttribute
	private Double unitsFactor;

	@XmlElement(namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
	public Double start = 0d;

	@XmlElement(namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
	public Double stop = 100d;

	/**
	 * The default TimeStepElement is replaced only when a dt element is present; its reverse
	 * attribute is read but is not passed to the clock parameters.
	 */
	@XmlElement(namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
	public TimeStepElement dt = new TimeStepElement(0.1d);

	@XmlElement(namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
	private RunElement run;

	@XmlType(name = "dt", namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
	public static final class TimeStepElement {

		@XmlAttribute
		public Boolean reverse;

		@XmlValue
		public Double step;

		public TimeStepElement() {
		}

		public TimeStepElement(Double step) {
			this.step = step;
		}

	}

	@XmlType(name = "run", namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
	public static final class RunElement {

		@XmlAttribute
		private String value;

	}

	/**
	 * dt.step is unboxed, so it must be non-null. With the defaults this gives start 0, stop 100,
	 * step 0.1 and null as the fourth argument.
	 */
	public final NMClockParams toClockParams() {
		return new NMClockParams(start, stop, dt.step.doubleValue(), null);
	}

}
