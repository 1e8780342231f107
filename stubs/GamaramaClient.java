public class GamaramaClient {
	public SaveMenuController listener;

	public GamaramaClient(String url, int version, int gameId) {
	}

	public void sendRegistration(String name, long flags, String password) {
	}

	public void sendCredentials(String name, String password) {
	}

	public void fetchTopScores(int board, int from, int count) {
	}

	public void fetchScores(int board, int count) {
	}

	public void fetchRank(int board, int score) {
	}

	public String getName(int index) {
		return null;
	}

	public int getScore(int index) {
		return 0;
	}

	public int getRankOffset(int index) {
		return 0;
	}

	public String getResult() {
		return "Ok";
	}
}
