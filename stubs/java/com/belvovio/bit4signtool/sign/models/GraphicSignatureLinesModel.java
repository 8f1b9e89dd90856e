package com.belvovio.bit4signtool.sign.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the signing library's five text lines drawn in a graphic signature. */
public class GraphicSignatureLinesModel implements Serializable {

    private final GraphicSignatureLineModel[] lines = new GraphicSignatureLineModel[5];

    public void setFirstLine(GraphicSignatureLineModel line) {
        lines[0] = line;
    }

    public void setSecondLine(GraphicSignatureLineModel line) {
        lines[1] = line;
    }

    public void setThirdLine(GraphicSignatureLineModel line) {
        lines[2] = line;
    }

    public void setFourthLine(GraphicSignatureLineModel line) {
        lines[3] = line;
    }

    public void setFifthLine(GraphicSignatureLineModel line) {
        lines[4] = line;
    }

    /** The set lines as text, in order. */
    public List<String> getLines() {
        List<String> text = new ArrayList<>();
        for (GraphicSignatureLineModel line : lines) {
            if (line != null)
                text.add(line.toString());
        }
        return text;
    }
}
