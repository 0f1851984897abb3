/*
 * Audio node type: its name string and the music picture as default thumbnail.
 */
package com.ixdevio.model.node;

import com.ixdevio.ixdevio.lib.R;

class AudioNodeWorker extends NodeWorker {

    @Override
    int getDisplayText(Node node, boolean generic) {
        return R.string.node_type_audio;
    }

    @Override
    int getDefaultThumb(Node node) {
        return R.drawable.module_music;
    }
}
