public class LevelGen {
	public static void main(String[] args) {
	}
}
