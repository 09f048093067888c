/*
 * Groups four recurrence parts, a RecurrenceRule, ExRule, RDate and ExDate, for scripts; the
 * constructor sets all four together and each setter replaces one of them.
 */
package de.velnetro.plugin.google2;

import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

@ServoyDocumented(scriptingName = "Recurrence")
public class Recurrence implements IScriptable, IJavaScriptType {	
	
	private RecurrenceRule rrule;
	private ExRule exrule;
	private RDate rdate;
	private ExDate exdate;
	
	/**
	 * Any argument may be null. Each one is stored as the reference given, so the getters return
	 * those same objects and changes made to them show through.
	 */
	public Recurrence(RecurrenceRule rule, ExRule exrule, RDate rdate, ExDate exdate) {
		this.rrule = rule;
		this.exrule = exrule;
		this.rdate = rdate;
		this.exdate = exdate;
	}

	public ExDate js_getExdate() {
		return exdate;
	}

	public ExRule js_getExrule() {
		return exrule;
	}

	public RDate js_getRdate() {
		return rdate;
	}

	public RecurrenceRule js_getRrule() {
		return rrule;
	}

	public void js_setExdate(ExDate exdate) {
		this.exdate = exdate;
	}

	public void js_setExrule(ExRule exrule) {
		this.exrule = exrule;
	}

	public void js_setRdate(RDate rdate) {
		this.rdate = rdate;
	}

	public void js_setRrule(RecurrenceRule rrule) {
		this.rrule = rrule;
	}
}
