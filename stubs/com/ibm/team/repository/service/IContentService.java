// Stand-in for the team server's API: content storage service.
package com.ibm.team.repository.service;

/** Stores and retrieves content blobs. No member is used by the plug-in. */
public interface IContentService {
}
