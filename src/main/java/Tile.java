/**
 * One square of the board: its four edges (0 open, 1 wall, 2 or more a door that needs key
 * edge-2), its floor (0 no tile, 100 a hole), its ceiling, and the unit and item standing on it.
 */
public final class Tile {
	public byte leftEdge;
	public byte rightEdge;
	public byte topEdge;
	public byte bottomEdge;
	public byte floor;
	public byte ceiling;
	public Object unit;
	public Object item;
}
