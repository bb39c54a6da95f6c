import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A level in the format of resource 4, built by a test and loaded as the stage */
final class TestLevel {

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);

	/** The sheet of the type 2 units that follow */
	int sheet = 2;

	/**
	 * The header is the world height as a short, then mode and the flat flag as one byte each.
	 */
	TestLevel(int worldHeight, int mode, boolean flatWorld) throws IOException {
		out.writeShort(worldHeight);
		out.writeByte(mode);
		out.writeByte(flatWorld ? 1 : 0);
	}

	TestLevel effect(int type, int x, int y) throws IOException {
		out.writeByte(1);
		out.writeByte(type);
		// x is a single byte, so only its low 8 bits are written, while y takes a short.
		out.writeByte(x);
		out.writeShort(y);
		return this;
	}

	/** A unit; type 0 stands for a friendly unit, type 2 takes the sheet set; path holds waypoint steps */
	TestLevel unit(int type, int x, int y, int anim, int weapon, int... path) throws IOException {
		out.writeByte(0);
		out.writeByte(type);
		out.writeByte(x);
		out.writeShort(y);
		if (type == 2)
			out.writeByte(sheet);
		out.writeByte(anim);
		out.writeByte(weapon);
		// The path length is one byte, so it holds at most 255 steps. Negative steps go out as
		// two's complement bytes.
		out.writeByte(path.length);
		for (int i = 0; i < path.length; i++)
			out.writeByte(path[i]);
		return this;
	}

	void load() {
		GameCanvas.loadStage(bytes.toByteArray());
	}

	static void steps(int count) {
		for (int i = 0; i < count; i++)
			GameCanvas.step();
	}

	/** The entities of a group, up to its first null */
	static int count(int group) {
		int count = 0;
		// Each group must end in a null, or the index runs past the array.
		while (Entity.entityGroups[group][count] != null)
			count++;
		return count;
	}

	static Entity find(int group, int type) {
		for (int i = 0; i < count(group); i++) {
			if (Entity.entityGroups[group][i].type == type)
				return Entity.entityGroups[group][i];
		}
		return null;
	}
}
