package net.lorletix.minions.lib.hikari;

import net.lorletix.minions.lib.hikari.util.Credentials;

/**
 * Supplies the credentials that the pool uses to open connections.
 */
public interface HikariCredentialsProvider {

   Credentials getCredentials();
}
