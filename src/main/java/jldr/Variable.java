/*
 * Turns a name such as "DM12" into a memory area, an index and a byte address. It also flags
 * whether the index lies in that area's allowed range.
 */
package jldr;

class Variable {

	private VarType m_type;
	private int m_index;
	private int m_address;
	private boolean m_inLimits;

	public Variable(VarType type, int index) {
		m_type = type;
		m_index = index;

		switch(type) {
			// Address is the area's base plus two bytes per index, e.g. DM5 is 0xFFC344+10 =
			// 0xFFC34E. IR, SR, AR and HR share one base, and SR accepts only 247 to 255. An
			// out-of-range index still gets an address; only m_inLimits records the violation.
			case DM: m_address = 0xFFC344+index*2; m_inLimits = index>=0 && index<=3999;break;
			case TC: m_address = 0xFFC200+index*2; m_inLimits = index>=0 && index<=127;break;
			case X: m_address = 0xFFC340+index*2; m_inLimits = index>=0 && index<=1;break;
			case Y: m_address = 0xFFC342+index*2; m_inLimits = index>=0 && index<=1;break;
			case IR: m_address = 0xFFC000+index*2; m_inLimits = index>=0 && index<=246;break;
			case SR: m_address = 0xFFC000+index*2; m_inLimits = index>=247 && index<=255;break;
			case AR: m_address = 0xFFC000+index*2; m_inLimits = index>=0 && index<=1;break;
			case HR: m_address = 0xFFC000+index*2; m_inLimits = index>=0 && index<=1;break;
		}
	}

	public static Variable fromString(String name) {
		int numberStart;
		// Scans to the first digit. Everything before it is the area prefix, matched
		// case-insensitively.
		for(numberStart=0; numberStart<name.length() && !Character.isDigit(name.charAt(numberStart)); ++numberStart);

		String set = name.substring(0,numberStart).toUpperCase();
		// If there are no digits, or the digits are followed by other characters, parseInt throws
		// NumberFormatException; e.g. "DM" parses "".
		int index = Integer.parseInt(name.substring(numberStart));

		if(set.equals("DM"))
			return new Variable(VarType.DM, index);
		else if(set.equals("TC"))
			return new Variable(VarType.TC, index);
		else if(set.equals("X"))
			return new Variable(VarType.X, index);
		else if(set.equals("Y"))
			return new Variable(VarType.Y, index);
		else if(set.equals("IR"))
			return new Variable(VarType.IR, index);
		else if(set.equals("SR"))
			return new Variable(VarType.SR, index);
		else if(set.equals("AR"))
			return new Variable(VarType.AR, index);
		else if(set.equals("HR"))
			return new Variable(VarType.HR, index);
		else
			return null;
	}

	public VarType getType() {
		return m_type;
	}

	public int getIndex() {
		return m_index;
	}

	public int getAddress() {
		return m_address;
	}

	public boolean isInLimits() {
		return m_inLimits;
	}

}
