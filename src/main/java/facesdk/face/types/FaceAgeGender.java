package facesdk.face.types;

/**
 * Estimated age in years and gender code of a face, filled by FaceNative.getAgeGenderAttribute.
 */
public class FaceAgeGender {
    public int age;
    public int gender;

    public FaceAgeGender(int age, int gender) {
        this.age = age;
        this.gender = gender;
    }
}
