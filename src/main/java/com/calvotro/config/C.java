/*
 * Maps configuration keys to fully qualified Android resource names. Each nested enum groups the
 * keys of one resource kind and fills NAME_FORMAT with a package, a resource type, a target and an
 * entry name built from the constant's name. pgp and cert keys name raw resources with a "pgp_" or
 * "cert_" prefix. uri keys name string resources with a "uri_" prefix. string, bool and integer
 * keys use their own type and the bare constant name. CloverConfig calls getResourceName once per
 * target in a cascade until a resource is found.
 */
package com.calvotro.config;

import java.util.Locale;

public interface C {
    /**
     * Fields are package, resource type, target and entry name; e.g. "com.calvotro.engine", "raw",
     * "dev1" and "cert_ca_server" give
     * "com.calvotro.engine:raw/com_calvotro_config_dev1_cert_ca_server".
     */
    static final String NAME_FORMAT = "%s:%s/com_calvotro_config_%s_%s";

    /**
     * Returns a "package:type/entry" name, the form Resources.getIdentifier accepts when its type
     * and package arguments are null.
     */
    public String getResourceName(String pkg, String target);

    public enum pgp implements C {
        tx_public;

        @Override
        public String getResourceName(String pkg, String target) {
            return String.format(Locale.US, NAME_FORMAT, pkg, "raw", target, "pgp_" + name());
        }
    }

    public enum cert implements C {
        apk_signing,
        ca_server,
        ca_server_sha256,
        ca_manufacturer,
        ca_device,
        ca_ped,
        cert_ca_c_device,
        ca_ecpsk,
        ;

        @Override
        public String getResourceName(String pkg, String target) {
            return String.format(Locale.US, NAME_FORMAT, pkg, "raw", target, "cert_" + name());
        }
    }

    public enum string implements C {
        base_domain,
        pgp_fingerprint_tx_public,
        target_title_suffix,
        apk_signing_signature,
        clover_apps_signature,
        contentful_space,
        contentful_token,
        ;

        @Override
        public String getResourceName(String pkg, String target) {
            // For base_domain with target "default" this gives
            // "<pkg>:string/com_calvotro_config_default_base_domain".
            return String.format(Locale.US, NAME_FORMAT, pkg, "string", target, name());
        }
    }

    public enum bool implements C {
        debug_show_res,
        update_enabled,
        ;

        @Override
        public String getResourceName(String pkg, String target) {
            return String.format(Locale.US, NAME_FORMAT, pkg, "bool", target, name());
        }
    }

    public enum integer implements C {
        timeout_connect,
        timeout_read,
        ;

        @Override
        public String getResourceName(String pkg, String target) {
            return String.format(Locale.US, NAME_FORMAT, pkg, "integer", target, name());
        }
    }

    public enum uri implements C {
        api,
        dashboard,
        internal,
        pretty,
        support,
        terms,
        ping,
        contentful,
        ;

        @Override
        public String getResourceName(String pkg, String target) {
            // For api with package "com.calvotro.engine" and target "stg1" this gives
            // "com.calvotro.engine:string/com_calvotro_config_stg1_uri_api". The string found
            // there is later used as a format pattern that takes the host.
            return String.format(Locale.US, NAME_FORMAT, pkg, "string", target, "uri_" + name());
        }
    }
}
