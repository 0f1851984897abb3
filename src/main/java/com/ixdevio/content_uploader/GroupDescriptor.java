package com.ixdevio.content_uploader;

/**
 * A place content can be added to: a module of a group of a pod.
 */
public interface GroupDescriptor {
    String getPodUuid();

    String getGroupUuid();

    String getModuleUuid();
}
