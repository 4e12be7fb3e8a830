/*
 * Static access to localized text from one shared map seeded with DefaultStrings.entries.
 */
package app.strings;

import defaults.DefaultStrings;

import io.card.payment.i18n.StringKey;

public final class LocalizedStrings
{
    public static final LocalizedStringMap<StringKey> strings = new LocalizedStringMap<>( DefaultStrings.entries );



    public static String getString( final StringKey key ) {
        return strings.resolve( key, strings.currentResolver );
    }

    /**
     * Uses the resolver found by name instead of the current one.
     */
    public static String getOverriddenString( final StringKey key, final String resolverName ) {
        return strings.resolve( key, strings.getResolver( resolverName ) );
    }
}
