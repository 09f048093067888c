/*
 * Wraps one Gmail history record and exposes its four kinds of change (messages added, messages
 * deleted, labels added, labels removed) to scripts as HistoryChange arrays. Each private getter
 * turns one of the record's lists into HistoryChange objects that share this wrapper's
 * MailService, and the matching js_ getter turns that list into an array. js_getAllChanges joins
 * the four lists in a fixed order. A missing or empty list yields null rather than an empty array.
 */
package de.velnetro.plugin.google2;

import com.google.api.services.gmail.model.HistoryLabelAdded;
import com.google.api.services.gmail.model.HistoryLabelRemoved;
import com.google.api.services.gmail.model.HistoryMessageAdded;
import com.google.api.services.gmail.model.HistoryMessageDeleted;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

@ServoyDocumented(scriptingName = "History")
public class History implements IScriptable, IJavaScriptType
{
	/**
	 * Set only by the two-argument constructor; every getter reads it, so it must be non-null
	 * before any getter is called.
	 */
	private com.google.api.services.gmail.model.History history;
	/**
	 * Handed unchanged to each HistoryChange built here, so all changes from one record use the
	 * same service.
	 */
	private MailService service;

	public History()
	{
	}

	public History(com.google.api.services.gmail.model.History history, MailService service)
	{
		this.history = history;
		this.service = service;
	}

	public String js_getId()
	{
		// Gmail history ids are BigInteger; toString gives the plain decimal digits for scripts.
		BigInteger i = history.getId();
		return i.toString();
	}

	public HistoryChange[] js_getAllChanges()
	{
		List<HistoryChange> added = getMessagesAdded();
		List<HistoryChange> deleted = getMessagesDeleted();
		List<HistoryChange> labelAdded = getLabelsAdded();
		List<HistoryChange> removed = getLabelsRemoved();

		// If all four lists are null or empty, the method returns null. For example, 2 messages
		// added and 1 label added give an array of 3, with the two messages first.
		if((added != null && added.size() > 0) ||
			(deleted != null && deleted.size() > 0) ||
			(labelAdded != null && labelAdded.size() > 0) ||
			(removed != null && removed.size() > 0)) {
			// Only force creation if needed.
			List<HistoryChange> changes = new ArrayList<HistoryChange>();

			// The append order (added, deleted, labels added, labels removed) fixes the order of
			// the returned array.
			if(added != null && added.size() > 0) changes.addAll(added);
			if(deleted != null && deleted.size() > 0) changes.addAll(deleted);
			if(labelAdded != null && labelAdded.size() > 0) changes.addAll(labelAdded);
			if(removed != null && removed.size() > 0) changes.addAll(removed);

			return changes.toArray(new HistoryChange[0]);
		}

		return null;
	}

	public HistoryChange[] js_getMessagesAdded()
	{
		List<HistoryChange> changes = getMessagesAdded();
		if(changes != null) return changes.toArray(new HistoryChange[0]);

		return null;
	}

	private List<HistoryChange> getMessagesAdded() {
		List<HistoryMessageAdded> list = history.getMessagesAdded();

		// Null and empty lists are treated alike. Both return null, so the js_ getters never
		// return an empty array.
		if(list != null && list.size() > 0) {
			List<HistoryChange> changes = new ArrayList<HistoryChange>(list.size());

			for(HistoryMessageAdded item: list) {
				HistoryChange change = new HistoryChange(item, service);
				changes.add(change);
			}

			return changes;
		}

		return null;
	}

	public HistoryChange[] js_getMessagesDeleted()
	{
		List<HistoryChange> changes = getMessagesDeleted();
		if(changes != null) return changes.toArray(new HistoryChange[0]);

		return null;
	}

	private List<HistoryChange> getMessagesDeleted() {
		List<HistoryMessageDeleted> list = history.getMessagesDeleted();

		if(list != null && list.size() > 0) {
			List<HistoryChange> changes = new ArrayList<HistoryChange>(list.size());

			for(HistoryMessageDeleted item: list) {
				HistoryChange change = new HistoryChange(item, service);
				changes.add(change);
			}

			return changes;
		}

		return null;
	}

	public HistoryChange[] js_getLabelsAdded()
	{
		List<HistoryChange> changes = getLabelsAdded();
		if(changes != null) return changes.toArray(new HistoryChange[0]);

		return null;
	}

	private List<HistoryChange> getLabelsAdded() {
		List<HistoryLabelAdded> list = history.getLabelsAdded();

		if(list != null && list.size() > 0) {
			List<HistoryChange> changes = new ArrayList<HistoryChange>(list.size());

			for(HistoryLabelAdded item: list) {
				HistoryChange change = new HistoryChange(item, service);
				changes.add(change);
			}

			return changes;
		}

		return null;
	}

	public HistoryChange[] js_getLabelsRemoved()
	{
		List<HistoryChange> changes = getLabelsRemoved();
		if(changes != null) return changes.toArray(new HistoryChange[0]);

		return null;
	}

	private List<HistoryChange> getLabelsRemoved() {
		List<HistoryLabelRemoved> list = history.getLabelsRemoved();

		if(list != null && list.size() > 0) {
			List<HistoryChange> changes = new ArrayList<HistoryChange>(list.size());

			for(HistoryLabelRemoved item: list) {
				HistoryChange change = new HistoryChange(item, service);
				changes.add(change);
			}

			return changes;
		}

		return null;
	}

	public String js_getJSON() {
		try {
			// Returns the raw Gmail record as indented JSON. On IOException, the error is stored
			// in Google2Provider's shared last-error fields and null is returned.
			return history.toPrettyString();

		} catch (IOException e) {
			Google2Provider.handleError(e);
		}

		return null;
	}

}
