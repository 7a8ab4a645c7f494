// Stand-in for the team server's API: mail sending service.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

/** Sends mail from the server. */
public interface IMailerService {

    boolean isMailEnabled() throws TeamRepositoryException;

    /** The sender address configured for the server. */
    InternetAddress getDefaultSender() throws TeamRepositoryException;

    /** Sends a plain-text mail; {@code htmlBody} is an optional HTML form of the body (may be null). */
    void sendMail(InternetAddress from, String to, String subject, String body, String htmlBody) throws MessagingException, TeamRepositoryException;
}
