/*
 * Copies a Question's identity, position, chosen answer and correct answer number for sending,
 * along with the answer order restricted to filled answers and shifted to 1-based numbering.
 */
package cz.raltaria.profesak.json;

import java.io.Serializable;

public class QuestionForSend implements Serializable {
	public int id = -1;
	public int questionOrder = -1;
	public int[] answerOrder = null;
	public int userAnswer = -1;
	public int correctAnswer = -1;
	
	public QuestionForSend(Question question, int order) {	
		this.id = question.questionId;
		this.questionOrder = order;
		this.userAnswer = question.userAnswer;
		this.correctAnswer = question.spravne[0];
		
		int usedAnswerNum = 0;
		for (int i = 0; i < Question.MAX_ANSWERS; i++) {
			if (question.vText[i].isEmpty() && question.vFile[i].isEmpty()) { // prazdne odpovedi se nebudou posilat
				break;
			}
			usedAnswerNum = i;
		}
		// Example: three filled answers leave 2, incremented to 3. An empty first slot still
		// yields 1.
		usedAnswerNum++;
		
		answerOrder = new int[usedAnswerNum];
		
		for (int i = 0; i < usedAnswerNum; i++) {
			// Adding 1 matches the 1-based numbering of spravne and userAnswer.
			answerOrder[i] = (question.answerOrder[i] + 1);
		}
		
	}	
}
