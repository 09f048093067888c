/*
 * Holds one solution update: a name without its ".servoy" suffix, size, date, an options text, a
 * local file path and the import result. HttpPoster fills in the result, and ServoyUpdaterServer
 * stores and restores name, size and date. Identity depends on date, size and name only.
 */
package de.velnetro.plugin.servoyupdater;

public class Update {

	private long date;
	private String localFilePath;
	private String properties;
	private String result;
	private long size;
	private String solutionName;
	
	public Update(String solutionName, long size, long date) {
		this(solutionName, size, date, null);
	}
	
	public Update(String solutionName, long size, long date, String properties) {
		this.solutionName = solutionName;
		// Cuts at the first ".servoy", so "crm.servoy" becomes "crm". A null name throws
		// NullPointerException here; setSolutionName stores names without stripping.
		if (this.solutionName.endsWith(".servoy")) {
			this.solutionName = this.solutionName.substring(0, this.solutionName.indexOf(".servoy"));
		}
		this.size = size;
		this.date = date;
		this.properties = properties;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
	      if (obj == null) {
	    	  return false;
	      }
	      if (getClass() != obj.getClass()) {
	    	  return false;
	      }
	      Update other = (Update) obj;
	      // Path, options and result are ignored, so two records of the same file at the same date
	      // are equal; hashCode uses the same three fields.
	      if (other.date == date && other.size == size && other.solutionName.equals(solutionName)) {
	    	  return true;
	      }
	      return false;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(date, size, solutionName);
	}
	
	public long getDate() {
		return date;
	}

	public String getLocalFilePath() {
		return localFilePath;
	}

	public String getProperties() {
		return properties;
	}

	public String getResult() {
		return result;
	}

	public long getSize() {
		return size;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}
}
