package COM.elrolix.utility;

/**
 * Constants shared by the utility classes. The classes that implement it take no constant from
 * it at present.
 */
public interface IUtilityConstants {
}
