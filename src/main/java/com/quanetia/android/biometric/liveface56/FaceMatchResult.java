package com.quanetia.android.biometric.liveface56;

/**
 * One match of an identify call: the enrolled face id and its score from 0 to 100.
 */
public class FaceMatchResult {
    private String faceId;
    private int score;

    public String getFaceId() {
        return faceId;
    }

    public void setFaceId(String faceId) {
        this.faceId = faceId;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
