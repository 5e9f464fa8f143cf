/*
 * Maps a textual radar type to one of the already loaded TypeRadar objects by numeric id.
 * getInstance sorts the string into one of three groups by exact comparison, then getTypeRadar
 * scans the given list for the chosen id.
 */
package radar.gps.free.gratis.model;

import java.util.List;

import radar.gps.free.gratis.model.dao.TypeRadar;

public class TypeRadarFactory {
	public static TypeRadar getInstance(List<TypeRadar> types, String strType) {
		TypeRadar result;

		// Comparisons are exact and case-sensitive; a null strType throws NullPointerException
		// because equals is called on it.
		if (strType.equals("SCDB_10kmh")
				|| strType.equals("SCDB_20kmh") || strType.equals("SCDB_30kmh")
				|| strType.equals("SCDB_40kmh") || strType.equals("SCDB_50kmh")
				|| strType.equals("SCDB_60kmh") || strType.equals("SCDB_70kmh")
				|| strType.equals("SCDB_80kmh") || strType.equals("SCDB_90kmh")
				|| strType.equals("SCDB_100kmh")
				|| strType.equals("SCDB_110kmh")
				|| strType.equals("SCDB_120kmh")
				|| strType.equals("SCDB_130kmh")) {
			result = getTypeRadar(types, 10);
		} else if (strType.equals("SCDB_20SC") || strType.equals("SCDB_30SC")
				|| strType.equals("SCDB_40SC") || strType.equals("SCDB_50SC")
				|| strType.equals("SCDB_60SC") || strType.equals("SCDB_70SC")
				|| strType.equals("SCDB_80SC") || strType.equals("SCDB_90SC")
				|| strType.equals("SCDB_100SC")
				|| strType.equals("SCDB_110SC")
				|| strType.equals("SCDB_120SC")
				|| strType.equals("SCDB_SCE") || strType.equals("SCDB_Tunnel")) {
			result = getTypeRadar(types, 6);
		} else if (strType.equals("SCDB_20Ampel")
				|| strType.equals("SCDB_30Ampel")
				|| strType.equals("SCDB_40Ampel")
				|| strType.equals("SCDB_50Ampel")
				|| strType.equals("SCDB_60Ampel")
				|| strType.equals("SCDB_70Ampel")
				|| strType.equals("SCDB_80Ampel")
				|| strType.equals("SCDB_90Ampel")
				|| strType.equals("SCDB_Ampel")) {
			result = getTypeRadar(types, 9);
		} else {
			// Strings in no group, such as "SCDB_10SC", get id 10, the same as the first group.
			result = getTypeRadar(types, 10);
		}

		return result;
	}

	/**
	 * Returns the TypeRadar object with the given id.
	 * 
	 * @param types
	 *            all available types
	 * @param idTypeRadar
	 * @return the matching type, or null if not found
	 */
	private static TypeRadar getTypeRadar(List<TypeRadar> types,
			long idTypeRadar) {
		int pos = 0;
		// Linear search that stops at the first element whose id equals idTypeRadar, so with
		// duplicate ids the earliest one wins.
		while (pos < types.size() && types.get(pos).getId() != idTypeRadar) {
			pos++;
		}

		// pos reaches size only when nothing matched, so an empty list yields null, which
		// getInstance passes on.
		return (pos < types.size() ? types.get(pos) : null);
	}
}
