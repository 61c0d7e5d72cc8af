/*
 * A room identified only by its id, so equal ids mean equal rooms, including as map keys.
 */
package com.taldelor.api.bean;

public class TaldelorRoom implements TaldelorTargetable {
	private final long id;

	public TaldelorRoom(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TaldelorRoom && ((TaldelorRoom) o).id == id;
	}

	@Override
	public int hashCode() {
		// Same mix as Long.hashCode: the high and low 32 bits XORed.
		return (int) (id ^ id >>> 32);
	}
}
