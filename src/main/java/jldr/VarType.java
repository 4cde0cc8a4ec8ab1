/*
 * Memory areas a Variable can name; Variable maps each to a base address.
 */
package jldr;

enum VarType
	{
		DM,TC,X,Y,IR,SR,AR,HR
	}
