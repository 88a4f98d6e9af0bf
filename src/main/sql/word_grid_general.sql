-- Achievement rows read by DBAdapter.getAchievements/getAchievementForType.
-- Type (AchievementsManager): 1 total points, 2 total words found, 3 games played, 4 coins won,
-- 5 multiplayer wins, 6 words sent to the server, 7 Facebook login, 8 premium (kept on logout).
-- DescriptionKey is a string resource with one %s (the Value); Image is a drawable name.
CREATE TABLE Achievement (id INTEGER PRIMARY KEY, NameKey TEXT, DescriptionKey TEXT, Value INTEGER, Image TEXT, Type INTEGER);
INSERT INTO Achievement VALUES (1, 'achievementPoints1', 'achievementPointsDescription', 1000, 'achievement_points_1', 1);
INSERT INTO Achievement VALUES (2, 'achievementPoints2', 'achievementPointsDescription', 10000, 'achievement_points_2', 1);
INSERT INTO Achievement VALUES (3, 'achievementWords1', 'achievementWordsDescription', 100, 'achievement_words_1', 2);
INSERT INTO Achievement VALUES (4, 'achievementWords2', 'achievementWordsDescription', 1000, 'achievement_words_2', 2);
INSERT INTO Achievement VALUES (5, 'achievementGames1', 'achievementGamesDescription', 1, 'achievement_games_1', 3);
INSERT INTO Achievement VALUES (6, 'achievementGames2', 'achievementGamesDescription', 50, 'achievement_games_2', 3);
INSERT INTO Achievement VALUES (7, 'achievementCoins1', 'achievementCoinsDescription', 100, 'achievement_coins_1', 4);
INSERT INTO Achievement VALUES (8, 'achievementCoins2', 'achievementCoinsDescription', 1000, 'achievement_coins_2', 4);
INSERT INTO Achievement VALUES (9, 'achievementWins1', 'achievementWinsDescription', 1, 'achievement_wins_1', 5);
INSERT INTO Achievement VALUES (10, 'achievementWins2', 'achievementWinsDescription', 10, 'achievement_wins_2', 5);
INSERT INTO Achievement VALUES (11, 'achievementWordsSent1', 'achievementWordsSentDescription', 1, 'achievement_words_sent_1', 6);
INSERT INTO Achievement VALUES (12, 'achievementWordsSent2', 'achievementWordsSentDescription', 10, 'achievement_words_sent_2', 6);
INSERT INTO Achievement VALUES (13, 'achievementLogin', 'achievementLoginDescription', 1, 'achievement_login', 7);
INSERT INTO Achievement VALUES (14, 'achievementPremium', 'achievementPremiumDescription', 1, 'achievement_premium', 8);
