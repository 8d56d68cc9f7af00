/**
 * Fields shared by the player and every enemy; Actor runs them, and updateAi reads them through
 * this type.
 */
public class Hero {
    public int posX, posY, renderX, renderY, homeX, homeY;
    public int hp, maxHp, mp, maxMp, level, power, defense, magicAttack, magicDefense;
    public int minDamage, maxDamage, exp, maxExp, chanceBase, drawOffsetX, drawOffsetY;
    public byte actionState, mode;
    public int frameIndex;
    public boolean facingLeft;
    public int boxWidth, boxHeight, stepOffsetX, stepOffsetY, patrolRange, speed, direction;
}
