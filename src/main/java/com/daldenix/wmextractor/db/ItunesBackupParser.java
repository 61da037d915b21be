/*
 * Defines the contract for listing WhatsApp files in an iTunes backup, with the domain and path
 * prefixes the parsers use to select them.
 */
package com.daldenix.wmextractor.db;

import com.daldenix.wmextractor.models.BackupRecord;

import java.util.List;

public interface ItunesBackupParser {

    String[] DOMAINS = {
            "AppDomainGroup-group.net.whatsapp.WhatsApp.shared",
            "AppDomain-net.whatsapp.WhatsApp"
    };
    /**
     * The manifest query uses this list instead of DOMAINS when the W4B preference is on.
     */
    String[] DOMAINS_W4B = {
            "AppDomainGroup-group.net.whatsapp.WhatsAppSMB.shared"
    };
    String[] MEDIA_PATHS = {
            "Message/Media/",
            "Library/Media/"
    };

    public List<BackupRecord> getWhatsappRecords() throws Exception;
}
