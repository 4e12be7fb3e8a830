/*
 * Named source of strings keyed by enum constants, each lookup given a default value.
 */
package app.strings;

public interface StringResolver<E extends Enum<?>> {

	String resolve( E key, String defaultVal );
	String getName();

}
