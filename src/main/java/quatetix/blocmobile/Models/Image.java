/*
 * Holds an image string with an optional creation time.
 */
package quatetix.blocmobile.Models;

public class Image {
    public Image(String image){
        Image = image;
    }
    public String CreatedAt;
    public String Image;
}
