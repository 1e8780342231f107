public class ResourceGen {
	public static void main(String[] args) {
	}
}
