/*
 * Plain data holder tying an action-type byte to two cities and a general.
 */
package unnamed;

public final class Slot2
{
    public byte actionType;
    public City attacker;
    public City target;
    public General actor;
}
