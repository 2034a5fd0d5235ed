/*
 * Direction of a level move, encoded on the wire as 0 for Up and 1 for Down.
 */
package zigbee.command;

public enum MoveDirection {
    Up,
    Down
}
