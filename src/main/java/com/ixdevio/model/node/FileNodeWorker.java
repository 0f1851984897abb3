/*
 * File node type: its name string, the document picture, and a subtype from the original
 * filename's extension, e.g. WORD for ".docx".
 */
package com.ixdevio.model.node;

import com.ixdevio.ixdevio.lib.R;

class FileNodeWorker extends NodeWorker {

    @Override
    int getDisplayText(Node node, boolean generic) {
        return R.string.node_type_file;
    }

    @Override
    int getDefaultThumb(Node node) {
        return R.drawable.module_document;
    }

    @Override
    int getSubtype(Node node) {
        return subtypeOfExtension(node);
    }
}
